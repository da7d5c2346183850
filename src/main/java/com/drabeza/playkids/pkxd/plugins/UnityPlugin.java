package com.drabeza.playkids.pkxd.plugins;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the plugins the game calls: gives each one the activity hosting the Unity player.
 */
public abstract class UnityPlugin {
    private static final List<UnityPlugin> plugins = new CopyOnWriteArrayList<>();

    /** The activity hosting the Unity player; null before there is one. */
    protected Activity Activity = UnityPlayer.currentActivity;

    protected UnityPlugin() {
        plugins.add(this);
    }

    public Activity getActivity() {
        return Activity;
    }

    /** Points every plugin at the activity now hosting the Unity player. */
    public static void setCurrentActivity(Activity activity) {
        for (UnityPlugin plugin : plugins) {
            plugin.Activity = activity;
        }
    }
}
