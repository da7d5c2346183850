package com.drabeza.playkids.pkcore.dynamicLink.unityInterfaces;

import com.drabeza.playkids.pkcore.dynamicLink.DynamicLinkPlugin;

/**
 * Class that carries all the methods that need to be called in the Unity side
 */
public class DynamicLinkUnityInterface {
    /**
     * Kept static so callers need no instance; Companion reaches the Kotlin companion object from
     * Java.
     */
    public static String getDynamicLinkParameters() {
        return DynamicLinkPlugin.Companion.getDynamicLinkParamsSerializedDict();
    }

    public static void refreshDynamicLinkParameters() {
        DynamicLinkPlugin.Companion.refreshDynamicLinkParameters();
    }
}
