/*
 * Every method has an empty body, so screens calling it load and refresh no ads.
 */
package com.mivorio.dev758665.app890630;

/**
 * Stand-in for the glue to an ad service, which is not part of this build: it shows no ads.
 * The screens call it where ads would load or resume; each call does nothing.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load the content ads of the current screen. */
    public static void loadContentAds() {
    }

    /** Would load the ads, leaving AdMob out when suppressAdmob is true. */
    public static void loadAdsWithAdmobFlag(boolean suppressAdmob) {
    }

    /** Would refresh the ads when a screen comes back. */
    public static void refreshAds() {
    }
}
