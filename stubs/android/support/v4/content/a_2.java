package android.support.v4.content;

import android.content.Context;

/** Stand-in for the Support Library's shrunk ContextCompat helper; hands on to the real ContextCompat. */
public final class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
