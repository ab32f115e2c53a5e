/*
 * Drives an MGLSurfaceView's native window from the GLSurfaceView render callbacks.
 * onSurfaceCreated binds the view to a native window handle for its current screen flags, reusing
 * a handle registered in ViewHostRegistry when one exists. It then attaches the view there and
 * joins the app loop's frame listeners. onSurfaceChanged queues the new size and rebinds when the
 * handle is missing or the flags changed. onDrawFrame paints through Natives.paintFrame only while
 * resizeQueue is empty.
 */
package hr.zalritro.arthur.common;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLRenderer implements GLSurfaceView.Renderer
{
    final MGLSurfaceView surfaceView;

    GLRenderer(MGLSurfaceView view) {
        surfaceView = view;
    }

    public void onDrawFrame(GL10 gl) {
        // bufferPreserved is set by WindowSurfaceFactory when swaps preserve the buffer; in that case the
        // color buffer is cleared before each frame.
        if (surfaceView.bufferPreserved) {
            gl.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        if (surfaceView.resizeQueue.size() > 0) {
            return;
        }

        if (Natives.paintFrame(surfaceView.nativeWindow, null) == 0) {
            surfaceView.onSurfaceReady();
        } else {
            // A nonzero paint result queues an empty 0 by 0 request. Following frames then return
            // early until that request leaves the queue.
            surfaceView.resizeQueue.add(new ResizeRequest(0, 0));
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Logger.debug(this, "onSurfaceChanged : " + surfaceView.nativeWindow + ", " + width + ", " + height);

        int screenFlags = surfaceView.getScreenFlags();

        surfaceView.resizeQueue.add(new ResizeRequest(width, height));

        // The native window is set up again when none exists or the screen flags changed since
        // creation.
        if (surfaceView.nativeWindow == 0 || screenFlags != surfaceView.screenFlags) {
            Logger.warn(this, surfaceView.nativeWindow == 0 ? "onSurfaceChanged: with mScreenID == 0" : "onSurfaceChanged: screen flags changed");
            // Passing null is harmless because onSurfaceCreated never reads its config argument.
            onSurfaceCreated(gl, null);
        }

        // A frame is scheduled for this view after every size change, whether or not a rebind
        // happened.
        surfaceView.appLoop.scheduleFrame(surfaceView, 0);
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        surfaceView.screenFlags = surfaceView.getScreenFlags();
        // A handle already registered for these screen flags is reused instead of creating a new
        // window.
        long nativeWindow = ViewHostRegistry.findHandle(surfaceView.screenFlags);
        if (nativeWindow == 0) {
            int width = surfaceView.getWidth(), height = surfaceView.getHeight();
            surfaceView.nativeWindow = Natives.createWindow(1, width, height, surfaceView.getAppScale(), surfaceView.screenFlags);
            Logger.debug(this, "onSurfaceCreated: new native window: " + surfaceView.nativeWindow);
        } else {
            // The view's previous window, if any, has its resources cleared before the registered
            // handle replaces it. createResources then prepares the reused handle at the current
            // app scale.
            if (surfaceView.nativeWindow != 0) {
                Natives.clearResources(surfaceView.nativeWindow);
            }
            surfaceView.nativeWindow = nativeWindow;
            Logger.debug(this, "onSurfaceCreated: reusing native window: " + surfaceView.nativeWindow);

            Natives.createResources(surfaceView.nativeWindow, surfaceView.getAppScale());
        }

        ViewHostRegistry.attach(
                surfaceView.nativeWindow,
                surfaceView.getContext(),
                surfaceView.screenFlags
        );

        surfaceView.appLoop.addFrameListener(surfaceView);
    }
}
