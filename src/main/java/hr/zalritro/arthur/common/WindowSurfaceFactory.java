/*
 * Creates and destroys EGL window surfaces for an MGLSurfaceView. It also records in the view's
 * bufferPreserved flag whether buffer swaps keep the color buffer, which GLRenderer reads before
 * each frame.
 */
package hr.zalritro.arthur.common;

import android.opengl.EGL14;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class WindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory
{
    final MGLSurfaceView surfaceView;

    WindowSurfaceFactory(MGLSurfaceView view) {
        surfaceView = view;
    }

    @Override
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
        EGLSurface surface = null;
        try {
            surface = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            if (surface != null && surface != EGL10.EGL_NO_SURFACE) {
                // does the swap preserve the buffer contents?
                int mode[] = {0};
                egl.eglQuerySurface(display, surface, EGL14.EGL_SWAP_BEHAVIOR, mode);
                surfaceView.bufferPreserved = mode[0] == EGL14.EGL_BUFFER_PRESERVED;
            }
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from EGL is logged and null is returned, leaving
            // bufferPreserved unchanged.
            Logger.error(this, "eglCreateWindowSurface", e);
        }

        return surface;
    }

    @Override
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        // The flag is reset before destruction, so no later frame acts on a destroyed surface's
        // swap mode.
        surfaceView.bufferPreserved = false;
        egl.eglDestroySurface(display, surface);
    }
}
