package com.welletec.devocionales.cristianos;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: this stand-in shows no ads. Ad layouts stay
 * empty and an interstitial goes straight on to what it would have launched.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    public static void showInterstitial(Activity activity, ActivityLauncher launcher) {
        launcher.run();
    }

    public static void resetInterstitial() {
    }
}
