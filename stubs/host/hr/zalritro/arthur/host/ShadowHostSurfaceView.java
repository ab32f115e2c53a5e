// Host stand-in for the window system's side of a SurfaceView: a Robolectric shadow of
// android.view.SurfaceView whose holder has a Surface backed by a Bitmap. lockCanvas draws into
// that bitmap and unlockCanvasAndPost keeps a copy as the last posted frame. WindowSystem creates,
// resizes and destroys the surface and fires the holder's callbacks.
package hr.zalritro.arthur.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowHostSurfaceView extends ShadowSurfaceView {

    private final HostSurfaceHolder holder = new HostSurfaceHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    public HostSurfaceHolder getHostHolder() {
        return holder;
    }

    /** A Surface that is valid while its holder has a buffer, and locks the holder's canvas. */
    public static class HostSurface extends Surface {
        private final HostSurfaceHolder holder;

        HostSurface(HostSurfaceHolder holder) {
            this.holder = holder;
        }

        @Override
        public boolean isValid() {
            return holder.buffer != null;
        }

        @Override
        public Canvas lockCanvas(Rect inOutDirty) {
            return holder.lockCanvas(inOutDirty);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            holder.unlockCanvasAndPost(canvas);
        }

        @Override
        public String toString() {
            return "HostSurface(" + (isValid() ? holder.buffer.getWidth() + "x" + holder.buffer.getHeight() : "invalid") + ")";
        }
    }

    /** The holder: one ARGB_8888 buffer while the surface exists, null otherwise. */
    public static class HostSurfaceHolder extends FakeSurfaceHolder {
        Bitmap buffer;
        private final HostSurface surface = new HostSurface(this);
        private Canvas locked;
        private Bitmap lastFrame;
        private int framesPosted;
        private boolean creating;
        private boolean keepScreenOn;
        private int fixedWidth = -1;
        private int fixedHeight = -1;

        /** The current buffer (what lockCanvas draws into), or null when there is no surface. */
        public Bitmap getBuffer() {
            return buffer;
        }

        /** A copy of the buffer as of the last unlockCanvasAndPost, or null before the first. */
        public Bitmap getLastFrame() {
            return lastFrame;
        }

        public int getFramesPosted() {
            return framesPosted;
        }

        public boolean getKeepScreenOn() {
            return keepScreenOn;
        }

        public int getFixedWidth() {
            return fixedWidth;
        }

        public int getFixedHeight() {
            return fixedHeight;
        }

        synchronized void setBuffer(Bitmap bitmap) {
            buffer = bitmap;
            locked = null;
        }

        void setCreating(boolean creating) {
            this.creating = creating;
        }

        @Override
        public boolean isCreating() {
            return creating;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
            keepScreenOn = screenOn;
        }

        @Override
        public void setFixedSize(int width, int height) {
            fixedWidth = width;
            fixedHeight = height;
        }

        @Override
        public void setSizeFromLayout() {
            fixedWidth = -1;
            fixedHeight = -1;
        }

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        /** Null without a surface or while a canvas is already locked, as on a device. */
        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            if (buffer == null || locked != null)
                return null;
            locked = new Canvas(buffer);
            if (dirty != null)
                locked.clipRect(dirty);
            return locked;
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            if (canvas == null || canvas != locked)
                throw new IllegalArgumentException("canvas was not locked from this surface");
            locked = null;
            lastFrame = buffer.copy(Bitmap.Config.ARGB_8888, false);
            framesPosted++;
        }

        @Override
        public Rect getSurfaceFrame() {
            return buffer == null ? new Rect() : new Rect(0, 0, buffer.getWidth(), buffer.getHeight());
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
