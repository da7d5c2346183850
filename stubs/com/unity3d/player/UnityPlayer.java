// Stand-in for the Unity engine's player view. The engine (game, renderer) is not part of this build:
// this view only takes the calls the activity forwards, and logs and keeps each UnitySendMessage
// so that a run or a test can read what the Android side sent to the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "UnityPlayer";

    /** A message sent to a game object: the game's receiving side. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return gameObject + "." + method + "(" + message + ")";
        }
    }

    public static volatile Activity currentActivity;
    public static final List<Message> sentMessages = new ArrayList<>();

    private final IUnityPlayerLifecycleEvents lifecycleEvents;
    private final List<String> events = new ArrayList<>();

    public UnityPlayer(Activity activity, IUnityPlayerLifecycleEvents lifecycleEvents) {
        super(activity);
        currentActivity = activity;
        this.lifecycleEvents = lifecycleEvents;
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        synchronized (sentMessages) {
            sentMessages.add(sent);
        }
        Log.i(TAG, "UnitySendMessage " + sent);
    }

    /** The events the activity forwarded, in order (lifecycle, input, focus, intents). */
    public List<String> getEvents() {
        return events;
    }

    private void event(String name) {
        events.add(name);
        Log.d(TAG, name);
    }

    public void quit() {
        event("quit");
        lifecycleEvents.onUnityPlayerQuitted();
    }

    public void destroy() {
        event("destroy");
        if (currentActivity == getContext()) currentActivity = null;
        lifecycleEvents.onUnityPlayerUnloaded();
    }

    public void onStart() { event("start"); }

    public void onStop() { event("stop"); }

    public void onPause() { event("pause"); }

    public void onResume() { event("resume"); }

    public void lowMemory() { event("lowMemory"); }

    public void configurationChanged(Configuration configuration) { event("configurationChanged"); }

    public void windowFocusChanged(boolean hasFocus) { event("windowFocusChanged " + hasFocus); }

    public boolean injectEvent(InputEvent inputEvent) {
        event("injectEvent");
        return true;
    }

    public void newIntent(Intent intent) { event("newIntent " + intent.getData()); }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) { return injectEvent(keyEvent); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) { return injectEvent(keyEvent); }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) { return injectEvent(motionEvent); }

    @Override
    public boolean onGenericMotionEvent(MotionEvent motionEvent) { return injectEvent(motionEvent); }
}
