package com.drabeza.playkids.pkxd.plugins;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Base of the plugins the game calls: gives each one the activity hosting the Unity player.
 */
public abstract class UnityPlugin {
    /** The activity hosting the Unity player; null before there is one. */
    protected static Activity Activity = UnityPlayer.currentActivity;

    public Activity getActivity() {
        return Activity;
    }

    /** Points the plugins at the activity now hosting the Unity player. */
    public static void setCurrentActivity(Activity activity) {
        Activity = activity;
    }
}
