// Stand-in for the analytics logger: the level it is given changes nothing, as no hit is sent.
package com.google.android.gms.analytics;

public class Logger {

    public void setLogLevel(int level) {
    }
}
