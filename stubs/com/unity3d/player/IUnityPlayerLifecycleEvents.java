// Stand-in for the Unity engine's player lifecycle callbacks (the engine is not part of this build).
package com.unity3d.player;

public interface IUnityPlayerLifecycleEvents {
    void onUnityPlayerUnloaded();

    void onUnityPlayerQuitted();
}
