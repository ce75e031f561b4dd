/*
 * Empty activity that InsiderTest expects as redirectActivity before any successful init.
 */
package com.pelvanix.pmaktif;

import android.app.Activity;

public class SplashActivity extends Activity {
}
