/*
 * Creates and destroys the EGL context for an MGLSurfaceView. New contexts request the client
 * version returned by MGLSurfaceView.detectGlesVersion and share with no other context. Destroying
 * one also releases the native window's resources, zeroes the view's window handle and screen
 * flags, and removes the view from the app loop's frame listeners. As a result, GLRenderer sets up
 * a window again on the next surface change.
 */
package hr.zalritro.arthur.common;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

class ContextFactory implements GLSurfaceView.EGLContextFactory
{
    final MGLSurfaceView surfaceView;

    ContextFactory(MGLSurfaceView view) {
        surfaceView = view;
    }

    public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
        int[] attribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, MGLSurfaceView.detectGlesVersion(),
                EGL10.EGL_NONE
        };

        return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribs);
    }

    public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
        Logger.debug(this, "destroyContext: " + surfaceView.nativeWindow);
        if (!egl.eglDestroyContext(display, context)) {
            Log.e("DefaultContextFactory", "display:" + display + " " + "context: " + context);
        }

        // Resources are released even when eglDestroyContext failed, and before the handle is
        // zeroed, because clearResources needs the old handle.
        Natives.clearResources(surfaceView.nativeWindow);
        surfaceView.nativeWindow = 0;

        // After this reset, the next onSurfaceChanged compares the screen flags against 0.
        surfaceView.screenFlags = 0;
        surfaceView.appLoop.removeFrameListener(surfaceView);
    }
}
