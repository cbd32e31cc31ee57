package com.mivorio.dev459376.app768917;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;

/** A screen's index in R.array.activity_000_classes (-1 when it is not listed) and its title. */
public final class ThemeResolver {

    public static int getId(Activity activity) {
        return getId(activity, activity.getClass().getName());
    }

    /** The index of the named screen class. */
    public static int getId(Activity activity, String className) {
        return Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /** The title of the screen at that index. */
    public static String getName(Context context, int id) {
        return context.getResources().getStringArray(R.array.activity_000_titles)[id];
    }
}
