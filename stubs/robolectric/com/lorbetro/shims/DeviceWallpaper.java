// Robolectric shim (the host's part): the device's wallpaper. Robolectric's own WallpaperManager shadow
// names a class that SDK 35 lacks (WallpaperManager cannot load); this one keeps the image set as wallpaper
// and asks for a home screen two displays wide, as a scrolling launcher does.
package com.lorbetro.shims;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(WallpaperManager.class)
public class DeviceWallpaper {

    private static Bitmap wallpaper;

    /** The image the device shows as its wallpaper; null before one is set. */
    public static Bitmap wallpaper() {
        return wallpaper;
    }

    @Implementation
    protected int getDesiredMinimumWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels * 2;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    @Implementation
    protected void setStream(InputStream data) throws IOException {
        Bitmap image = BitmapFactory.decodeStream(data);
        if (image == null) {
            throw new IOException("not an image");
        }
        wallpaper = image;
    }

    @Resetter
    public static void reset() {
        wallpaper = null;
    }
}
