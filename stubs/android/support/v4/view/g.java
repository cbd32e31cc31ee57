package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the Support Library's shrunk MenuItemCompat: shows and hides a refresh item's
 * progress action view by expanding and collapsing it (the item needs
 * showAsAction="...|collapseActionView" and an actionLayout).
 */
public final class g {
    /** Hides the progress action view again: MenuItemCompat.collapseActionView. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }

    /** Shows the item's progress action view: MenuItemCompat.expandActionView. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }
}
