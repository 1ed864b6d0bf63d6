/*
 * Stand-in for the cocos2d-x engine's activity. The engine's native part is not in this
 * project: this plain Activity only lets the game's Java side run.
 */
package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Empty, unlike the engine's class, which builds its GL surface view on create.
 */
public class Cocos2dxActivity extends Activity {
}
