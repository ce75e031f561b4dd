/*
 * Empty activity that InsiderTest uses as the landing class and to drive the lifecycle.
 */
package com.pelvanix.pmaktif;

import android.app.Activity;

public class MainActivity extends Activity {
}
