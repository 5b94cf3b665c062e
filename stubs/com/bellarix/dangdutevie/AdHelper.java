package com.bellarix.dangdutevie;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network: no ads here. The screens call it where the app would load and
 * refresh its content ad; each method does nothing, and the ad container stays as the layout
 * has it.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load an ad into the container; does nothing. */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /** Would refresh the shown ad; does nothing. */
    public static void refresh() {
    }
}
