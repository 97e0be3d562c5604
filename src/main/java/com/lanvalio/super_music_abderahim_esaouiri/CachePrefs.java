/*
 * Three private static flags read through static getters; the class has no setters and a private
 * constructor, so it is never instantiated and, within this class, the values never change after
 * initialization.
 */
package com.lanvalio.super_music_abderahim_esaouiri;

/**
 * The download settings, held for the whole process: a cached copy counts while caching is
 * enabled, queued downloads are not restarted on their own, and the network may be used.
 */
public final class CachePrefs {
    private static boolean cacheEnabled = true;
    private static boolean autoDownloadEnabled = false;
    private static boolean networkAllowed = true;

    private CachePrefs() {
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }

    public static boolean isNetworkAllowed() {
        return networkAllowed;
    }
}
