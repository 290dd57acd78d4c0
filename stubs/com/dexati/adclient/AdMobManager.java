// Stand-in for the ad client (an ad service is not rebuilt here): no ad is ever ready, so show()
// is never reached by the app and does nothing.
package com.dexati.adclient;

import android.app.Application;

public class AdMobManager {

    public static void initialize(Application application) {
    }

    public static boolean isReady(Application application) {
        return false;
    }

    public static void show() {
    }
}
