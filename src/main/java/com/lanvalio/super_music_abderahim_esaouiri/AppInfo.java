/*
 * Resolves the app's display name for share text: a string resource the caller passes wins, and
 * otherwise the label is loaded through the package manager.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

import android.content.Context;

/**
 * The app's name, which the share text names when no track is playing.
 */
final class AppInfo {
    private AppInfo() {
    }

    /**
     * The string resource of the app's label, or 0 when the label isn't a resource.
     */
    static int getDefaultId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        // Both 0 and -1 mean that no resource id was given, so a 0 from getDefaultId for a
        // plain-text label falls through to loadLabel.
        if (id != 0 && id != -1) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
