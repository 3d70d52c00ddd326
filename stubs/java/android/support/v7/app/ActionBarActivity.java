/*
 * Stand-in for appcompat's ActionBarActivity (android.support.v7), which no registry serves here:
 * a plain Activity, whose theme gives the action bar.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Lacks getSupportActionBar(), which appcompat's class has.
 */
public class ActionBarActivity extends Activity {
}
