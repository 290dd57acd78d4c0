// Stand-in for an outside SDK that can't be had here: start() does nothing.
package app.sdk.core;

import android.content.Context;

public class SdkManager {
    private static SdkManager instance;

    public static synchronized SdkManager getInstance(Context context, String appKey) {
        if (instance == null) {
            instance = new SdkManager();
        }
        return instance;
    }

    public void start() {
    }
}
