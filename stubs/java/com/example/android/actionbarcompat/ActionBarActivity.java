/* Stand-in for the Android SDK sample ActionBarCompat's activity base, which no registry serves. */
package com.example.android.actionbarcompat;

import android.app.Activity;

/**
 * Stand-in for ActionBarActivity of the Android SDK sample "ActionBarCompat", which no registry
 * serves. The app calls only what an Activity has, so this is a plain Activity; the platform's
 * own action bar shows the options menu.
 */
public abstract class ActionBarActivity extends Activity {
}
