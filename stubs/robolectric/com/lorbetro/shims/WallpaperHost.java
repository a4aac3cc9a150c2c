// Robolectric shim (the host's part): plays the system's wallpaper host for a WallpaperService.Engine,
// which Robolectric never attaches: the engine draws on a surface whose canvas is a bitmap.
package com.lorbetro.shims;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(WallpaperService.Engine.class)
public class WallpaperHost {

    private SurfaceHolder holder;
    private boolean visible;

    @Implementation
    protected SurfaceHolder getSurfaceHolder() {
        return holder;
    }

    @Implementation
    protected boolean isVisible() {
        return visible;
    }

    /** Creates the service's engine on a visible width x height bitmap surface, as the system does when the wallpaper shows. */
    public static BitmapSurface show(WallpaperService service, int width, int height) {
        WallpaperService.Engine engine = service.onCreateEngine();
        BitmapSurface surface = new BitmapSurface(width, height);
        WallpaperHost host = Shadow.extract(engine);
        host.holder = surface;
        host.visible = true;
        engine.onCreate(surface);
        engine.onVisibilityChanged(true);
        return surface;
    }

    /** A surface holder whose canvas draws into a bitmap. */
    public static class BitmapSurface implements SurfaceHolder {
        public final Bitmap bitmap;

        BitmapSurface(int width, int height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }

        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        public void unlockCanvasAndPost(Canvas canvas) {
        }

        public Rect getSurfaceFrame() {
            return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }

        public void addCallback(Callback callback) {
        }

        public void removeCallback(Callback callback) {
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Surface getSurface() {
            return null;
        }
    }
}
