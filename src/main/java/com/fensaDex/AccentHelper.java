package com.fensaDex;

import android.content.Context;

/**
 * The app's name, the last fallback of the share text.
 */
final class AccentHelper {
    /** The string resource of the app's label (0 when the label is not a resource). */
    static int getAppNameIndex(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int index) {
        if (index > 0) {
            return context.getString(index);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
