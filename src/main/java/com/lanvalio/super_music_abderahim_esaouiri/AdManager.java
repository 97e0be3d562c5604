/*
 * Offers only static entry points, so callers need no instance; the private constructor enforces
 * that, and neither call reads its arguments or keeps any state between calls.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it loads and shows no ads, and
 * leaves the screens' ad container empty.
 */
final class AdManager {
    private AdManager() {
    }

    /**
     * Would load a banner into the container, which may be null.
     */
    static void loadBanner(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads when a screen comes back.
     */
    static void refresh() {
    }
}
