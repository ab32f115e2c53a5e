package hr.zalritro.arthur.common;

import hr.zalritro.arthur.common.carlink.CarLinks;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Starts from 8-8-8-8 colour. chooseConfig then overrides the sizes for each preferred mode.
 */
class EglConfigChooser extends RgbEglConfigChooser {
    public EglConfigChooser(int depth, int stencil) {
        super(8, 8, 8, 8, depth, stencil);
    }

    /**
     * Mode 2 gives 5-6-5 colour, mode 3 gives 8-8-8 without alpha, and any other mode gives
     * 8-8-8-8.
     */
    private void applyColorDepth(int colorDepth) {
        switch (colorDepth) {
            case 2:
                redSize = 5;
                greenSize = 6;
                blueSize = 5;
                alphaSize = 0;
                break;

            case 3:
                redSize = 8;
                greenSize = 8;
                blueSize = 8;
                alphaSize = 0;
                break;

            default:
                redSize = 8;
                greenSize = 8;
                blueSize = 8;
                alphaSize = 8;
        }

        // The config is requested as recordable while link 0 or link 4 is active.
        boolean recordable = CarLinks.getInstance().isLinkActive(0)
                || CarLinks.getInstance().isLinkActive(4);

        attribs = buildAttribs(
                new int[]{
                        EGL10.EGL_RED_SIZE, redSize,
                        EGL10.EGL_GREEN_SIZE, greenSize,
                        EGL10.EGL_BLUE_SIZE, blueSize,
                        EGL10.EGL_DEPTH_SIZE, depthSize,
                        EGL10.EGL_STENCIL_SIZE, stencilSize,
                        EGL10.EGL_NONE
                }, recordable
        );
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // Modes are tried in preferred order and the first match wins. No match, or an empty list,
        // throws.
        for (int modeId : CarLinks.getInstance().getPreferredModes()) {
            applyColorDepth(modeId);

            EGLConfig candidate = super.chooseConfig(egl, display);
            if (candidate != null) {
                return candidate;
            }
        }

        throw new IllegalArgumentException("No suitable EGL config found");
    }
}
