// Stand-in for the game engine's UnityPlayerActivity: a plain activity that, like the engine's,
// makes itself UnityPlayer.currentActivity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike the engine's, creates no player or content view.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
