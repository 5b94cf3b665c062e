package com.bellarix.dangdutevie;

import android.content.Context;

/**
 * Looks up the app's name, which the share text uses when there is no track to name.
 */
public final class ResourceNames {

    private ResourceNames() {
    }

    /** The string resource id of the app's label, 0 when the label is not a resource. */
    public static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from the id getAppNameId returned; a 0 id gives the label as the system has it. */
    public static String getAppName(Context context, int appNameId) {
        if (appNameId != 0) {
            return context.getString(appNameId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}
