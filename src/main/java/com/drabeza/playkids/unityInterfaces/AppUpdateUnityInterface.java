/*
 * Static wrappers that forward update-availability checks and background-update starts to the
 * shared AppUpdatePlugin instance, adding no logic.
 */
package com.drabeza.playkids.unityInterfaces;

import com.drabeza.playkids.pkxd.plugins.AppUpdatePlugin;

public class AppUpdateUnityInterface
{
    public static boolean HasUpdateAvailable()
    {
        return AppUpdatePlugin.INSTANCE.hasUpdateAvailable();
    }

    public static void StartBackgroundUpdate()
    {
        AppUpdatePlugin.INSTANCE.startBackgroundUpdate();
    }
}
