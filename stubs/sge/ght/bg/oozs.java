// Stand-in for an outside library that can't be had here: x(Context) does nothing.
package sge.ght.bg;

import android.content.Context;

public class oozs {
    public static void x(Context context) {
    }
}
