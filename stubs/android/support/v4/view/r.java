package android.support.v4.view;

import android.view.View;

/** Stand-in for the Support Library's shrunk ViewCompat helper; hands on to the real ViewCompat. */
public final class r {
    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        ViewCompat.postInvalidateOnAnimation(view);
    }
}
