// Host stand-in for the window system that gives a SurfaceView its surface: it creates, resizes
// and destroys the bitmap-backed surface of ShadowHostSurfaceView's holder and fires the
// holder's callbacks (surfaceCreated, surfaceChanged, surfaceDestroyed) in the order a device
// does. Call it on the main thread.
package hr.zalritro.arthur.host;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadow.api.Shadow;

public final class WindowSystem {

    private WindowSystem() {
    }

    /** The view's holder; fails when ShadowHostSurfaceView is not among the configured shadows. */
    public static ShadowHostSurfaceView.HostSurfaceHolder holder(SurfaceView view) {
        Object shadow = Shadow.extract(view);
        if (!(shadow instanceof ShadowHostSurfaceView))
            throw new IllegalStateException("SurfaceView is shadowed by " + shadow.getClass().getName()
                    + "; add hr.zalritro.arthur.host.ShadowHostSurfaceView to shadows= in robolectric.properties");
        return ((ShadowHostSurfaceView) shadow).getHostHolder();
    }

    /** Attaches a surface of the view's laid-out size (fails while the view has no size). */
    public static Bitmap attach(SurfaceView view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
            throw new IllegalStateException("view has no size yet; use attach(view, width, height)");
        return attach(view, view.getWidth(), view.getHeight());
    }

    /**
     * Gives the view a width x height surface and fires surfaceCreated then surfaceChanged on
     * every callback of its holder. A view not laid out yet is laid out at that size. An already
     * attached surface is only resized. Returns the surface's buffer, which lockCanvas draws into.
     */
    public static Bitmap attach(SurfaceView view, int width, int height) {
        ShadowHostSurfaceView.HostSurfaceHolder holder = holder(view);
        if (holder.getBuffer() != null)
            return resize(view, width, height);

        if (view.getWidth() == 0 || view.getHeight() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }

        holder.setBuffer(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        holder.setCreating(true);
        try {
            for (SurfaceHolder.Callback callback : callbacks(holder))
                callback.surfaceCreated(holder);
            // Always reports RGBA_8888, whatever format the holder asked for; a device reports the
            // requested format, which SurfaceView sets to RGB_565 unless changed.
            for (SurfaceHolder.Callback callback : callbacks(holder))
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        } finally {
            holder.setCreating(false);
        }
        return holder.getBuffer();
    }

    /** Gives an attached surface a new buffer of the new size and fires surfaceChanged. */
    public static Bitmap resize(SurfaceView view, int width, int height) {
        ShadowHostSurfaceView.HostSurfaceHolder holder = holder(view);
        if (holder.getBuffer() == null)
            throw new IllegalStateException("no surface attached");
        holder.setBuffer(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        for (SurfaceHolder.Callback callback : callbacks(holder))
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
        return holder.getBuffer();
    }

    /** Fires surfaceDestroyed on every callback, then drops the surface (it turns invalid). */
    public static void detach(SurfaceView view) {
        ShadowHostSurfaceView.HostSurfaceHolder holder = holder(view);
        if (holder.getBuffer() == null)
            return;
        for (SurfaceHolder.Callback callback : callbacks(holder))
            callback.surfaceDestroyed(holder);
        holder.setBuffer(null);
    }

    public static boolean isAttached(SurfaceView view) {
        return holder(view).getBuffer() != null;
    }

    /** A copy of what the last unlockCanvasAndPost showed, or null if nothing was posted. */
    public static Bitmap lastFrame(SurfaceView view) {
        return holder(view).getLastFrame();
    }

    /** How many frames were posted to the view's surface. */
    public static int framesPosted(SurfaceView view) {
        return holder(view).getFramesPosted();
    }

    private static List<SurfaceHolder.Callback> callbacks(ShadowHostSurfaceView.HostSurfaceHolder holder) {
        // A copy, since a callback may add or remove callbacks while it runs.
        return new ArrayList<>(holder.getCallbacks());
    }
}
