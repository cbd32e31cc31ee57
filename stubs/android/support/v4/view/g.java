package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Stand-in for the Support Library's shrunk MenuItemCompat helper: shows and hides a refresh item's progress view. */
public final class g {
    /** Hides the progress action view again. */
    public static MenuItem a(MenuItem item) {
        View view = item.getActionView();
        if (view != null) view.setVisibility(View.GONE);
        return item;
    }

    /** Shows the item's progress action view. */
    public static MenuItem b(MenuItem item) {
        View view = item.getActionView();
        if (view != null) view.setVisibility(View.VISIBLE);
        return item;
    }
}
