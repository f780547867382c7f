// Stand-in for the game engine's UnityPlayer: the engine is the host and is not rebuilt here.
// It holds only what the plug-in reads, the activity the engine runs in.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
