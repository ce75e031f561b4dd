/*
 * On process start this initializes Insider.Instance with a partner name and product code, then
 * passes SplashActivity to setSplashActivity.
 */
package com.pelvanix.pmaktif;

import android.app.Application;

import com.pelteno.insider.Insider;

public class PMAktifApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        Insider.Instance.init(this, "examplepartner", "YOUR_PRODUCT_CODE", SplashActivity.class, false, 0);
        Insider.Instance.setSplashActivity(SplashActivity.class);
    }
}
