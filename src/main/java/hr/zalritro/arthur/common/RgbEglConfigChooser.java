/*
 * Picks an EGL config with exact color channel sizes and minimum depth and stencil sizes. The
 * constructor passes the red, green, blue, depth and stencil sizes to ConfigChooser, which adds
 * the ES 2 renderable bit. chooseBest then filters the configs EGL returned.
 */
package hr.zalritro.arthur.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class RgbEglConfigChooser extends ConfigChooser
{
    protected int redSize;
    protected int greenSize;
    protected int blueSize;
    protected int alphaSize;
    protected int depthSize;
    protected int stencilSize;
    /**
     * One-slot output array reused by every attribute query in getConfigAttrib.
     */
    private int[] valueBuffer = new int[1];
    
    public RgbEglConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
        // Alpha is left out of the EGL query list, so it is enforced only by the exact match in
        // chooseBest. This 11-entry list grows to 13 in ConfigChooser.
        super(new int[] {
                EGL10.EGL_RED_SIZE, r,
                EGL10.EGL_GREEN_SIZE, g,
                EGL10.EGL_BLUE_SIZE, b,
                EGL10.EGL_DEPTH_SIZE, depth,
                EGL10.EGL_STENCIL_SIZE, stencil,
                EGL10.EGL_NONE
        });
        
        redSize = r;
        greenSize = g;
        blueSize = b;
        alphaSize = a;
        depthSize = depth;
        stencilSize = stencil;
    }
    
    @Override
    public EGLConfig chooseBest(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
        // Returns the first config, in EGL's order, that has at least the requested depth and
        // stencil and exactly the requested red, green, blue and alpha sizes. For a 5/6/5 request
        // an 8/8/8 config is skipped. Returns null when none fits.
        for (EGLConfig config : configs) {
            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            if ((d >= depthSize) && (s >= stencilSize)) {
                int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

                if ((r == redSize) && (g == greenSize) && (b == blueSize) && (a == alphaSize)) {
                    return config;
                }
            }
        }
        return null;
    }
    
    private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        // A failed query yields the default, which is 0 in every call here. So a config whose
        // depth cannot be read passes only when depthSize is 0.
        return egl.eglGetConfigAttrib(display, config, attribute, valueBuffer) ? valueBuffer[0] : defaultValue;
    }
}
