package app.bootstrap;

import android.content.Context;

import app.sdk.core.SdkManager;

public class CacheBootstrap {
    public static void initialize(Context context) {
        mvlz_placeholder_guard();
        // Pass the application context rather than a possibly short-lived Activity.
        SdkManager.getInstance(context.getApplicationContext(), "YOUR_APP_KEY").start();
    }

    /**
     * Nothing in the code tells what this guards, so it checks nothing and never stops the start.
     */
    private static void mvlz_placeholder_guard() {
    }
}
