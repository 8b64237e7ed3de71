/*
 * Stand-in for the cocos2d-x engine's activity (org.cocos2dx.lib), which is not served here: a
 * plain activity with no renderer. The engine's GL thread is the main thread here.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}
