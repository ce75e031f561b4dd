/*
 * An Application subclass that initializes Insider.Instance on process start, passing MainActivity
 * as the activity argument to init.
 */
package com.pelvanix.pmaktif;

import android.app.Application;

import com.pelteno.insider.Insider;

public class PushNotification extends Application {
  @Override
  public void onCreate() {
    super.onCreate();

    Insider.Instance.init(this, "examplepartner", "YOUR_PUSH_PRODUCT_CODE", MainActivity.class, false, 0);
  }
}
