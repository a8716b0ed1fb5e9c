package com.welletec.devocionales.cristianos;

import android.content.Context;
import android.content.res.Resources;

import java.util.Arrays;

/** Looks up screens in the R.array.activity_000_classes list and their titles. */
public final class ActivityNames {
    private ActivityNames() {
    }

    /** Index of the context's class in the list, or -1. */
    public static int getIndex(Context context) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        return Arrays.asList(names).indexOf(context.getClass().getSimpleName());
    }

    /** Title ("<class name>_activity_title") of the screen at index, or the app name when out of range. */
    public static String getName(Context context, int index) {
        Resources res = context.getResources();
        String[] names = res.getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return context.getString(R.string.app_name);
        }
        return res.getString(res.getIdentifier(names[index] + "_activity_title", "string", context.getPackageName()));
    }
}
