/*
 * Selects an EGL framebuffer configuration for a GLSurfaceView that needs OpenGL ES 2 rendering.
 * The constructor turns a caller's EGL_NONE-terminated attribute list into attribs. chooseConfig
 * then asks EGL for the matching configs and hands them to the subclass's chooseBest. An EGL
 * failure or zero matches is logged and yields null.
 */
package hr.zalritro.arthur.common;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class ConfigChooser implements GLSurfaceView.EGLConfigChooser
{
    protected int[] attribs;

    public ConfigChooser(int[] configSpec) {
        attribs = buildAttribs(configSpec, false);
    }

    abstract EGLConfig chooseBest(EGL10 egl, EGLDisplay display, EGLConfig[] configs);

    /**
     * Drops the caller's terminating EGL_NONE, then appends EGL_RENDERABLE_TYPE with the ES 2 bit,
     * the recordable pair when asked, and a new EGL_NONE. An 11-entry spec becomes 13 entries, or
     * 15 when recordable. The input must end with EGL_NONE, or its last real value is overwritten.
     */
    protected int[] buildAttribs(int[] originalAttribs, boolean recordable) {
        int len = originalAttribs.length;
        int[] result = new int[len + ((recordable) ? 4 : 2)];
        System.arraycopy(originalAttribs, 0, result, 0, len - 1);
        int pos = len - 1;
        result[pos++] = EGL10.EGL_RENDERABLE_TYPE;
        result[pos++] = EGL14.EGL_OPENGL_ES2_BIT;
        if (recordable) {
            result[pos++] = EGLExt.EGL_RECORDABLE_ANDROID;
            result[pos++] = 1;
        }
        result[pos] = EGL10.EGL_NONE;
        return result;
    }

    /*
     * Get an array of all EGL configs that match the search criteria and then
     * choose the best one
     */
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] num_config = new int[1];
        String error = "";

        // The first call passes a null array and size 0 only to learn how many configs match. The
        // second call then fills an array of exactly that size.
        if (egl.eglChooseConfig(display, attribs, null, 0, num_config)) {
            int numConfigs = num_config[0];

            if (numConfigs > 0) {
                EGLConfig[] configs = new EGLConfig[numConfigs];
                if (egl.eglChooseConfig(display, attribs, configs, numConfigs, num_config)) {
                    return chooseBest(egl, display, configs);
                } else {
                    error = "eglChooseConfig#2 failed";
                }
            } else {
                error = "No configs match configSpec";
            }
        } else {
            error = "eglChooseConfig failed";
        }

        Logger.error(this, error);
        return null;
    }

}
