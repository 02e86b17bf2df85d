package android.app.wallpaper;

/**
 * Empty stand-in for an Android 36 class that Robolectric's WallpaperManager shadow names; without
 * it WallpaperManager can't load on SDK 35.
 */
public final class WallpaperDescription {
}
