package hr.zalritro.arthur.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.Start;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlPathTest {

    /** A small EGL: configs {red, green, blue, depth, stencil}; answers those meeting the minimums asked. */
    static final class FakeEgl implements InvocationHandler {
        /**
         * Each row is red, green, blue, depth, stencil and an optional sixth value for alpha.
         */
        final int[][] configs;
        /**
         * There is one handle per config at the same index, so eglGetConfigAttrib can map a handle
         * back to its row.
         */
        final List<EGLConfig> handles = new ArrayList<>();
        final List<int[]> asked = new ArrayList<>();

        FakeEgl(int[]... configs) {
            this.configs = configs;
            for (int[] c : configs)
                handles.add(new EGLConfig() {});
        }

        EGL10 egl() {
            return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[]{EGL10.class}, this);
        }

        public Object invoke(Object proxy, Method m, Object[] a) {
            switch (m.getName()) {
                case "eglChooseConfig":
                    // Only the first five attribute values are compared, in pair order, so
                    // requests must list red, green, blue, depth and stencil first.
                    int[] attribs = (int[]) a[1], num = (int[]) a[4];
                    EGLConfig[] out = (EGLConfig[]) a[2];
                    asked.add(attribs);
                    num[0] = 0;
                    for (int i = 0; i < configs.length; i++) {
                        boolean fits = true;
                        for (int k = 0; k < 5; k++)
                            fits &= configs[i][k] >= attribs[2 * k + 1];
                        // A null output array only counts matches.
                        if (fits && out != null)
                            out[num[0]] = handles.get(i);
                        num[0] += fits ? 1 : 0;
                    }
                    return true;
                case "eglGetConfigAttrib": // red 0x3024, green, blue downwards; depth 0x3025, stencil 0x3026; alpha 0x3021 last, 0 if not given
                    int at = (Integer) a[2];
                    int[] config = configs[handles.indexOf(a[1])];
                    ((int[]) a[3])[0] = at == 0x3021 ? (config.length > 5 ? config[5] : 0) : config[at >= 0x3025 ? at - 0x3022 : 0x3024 - at];
                    return true;
                case "eglCreateWindowSurface":
                    return new EGLSurface() {};
                case "eglQuerySurface":
                    ((int[]) a[3])[0] = 12436; // EGL_BUFFER_PRESERVED
            }
            // Every other call succeeds: boolean methods return true and the rest return null.
            return m.getReturnType() == boolean.class ? true : null;
        }
    }

    @Test
    public void glViewPaintsEngineFrames() {
        // Turned off so that the launched app builds the GL surface view this test drives.
        ShadowNatives.useAppView = false;
        App app = Start.launch().get();
        MGLSurfaceView view = Start.find(app.getWindow().getDecorView(), GameSurfaceView.class);
        // windows of earlier surface views in this process are not ours to reuse
        for (long h; (h = ViewHostRegistry.findHandle(31)) != 0; )
            ViewHostRegistry.release(h);

        // what the GL thread does once it has a surface and a context
        int[] clears = new int[1];
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (p, m, a) -> { if (m.getName().equals("glClear")) clears[0]++; return null; });
        EGL10 egl = new FakeEgl().egl();
        new WindowSurfaceFactory(view).createWindowSurface(egl, null, null, null);
        GLRenderer renderer = new GLRenderer(view);
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, Start.WIDTH, Start.HEIGHT);
        // The handle is kept to check that the same window is taken back after the context is
        // lost.
        long wnd = view.nativeWindow;
        assertEquals(1, ShadowNatives.windows.size());
        assertTrue(AppLoop.peekInstance().frameListeners.contains(view));

        Start.runFrames(300); // the frame loop hands the size to the engine
        assertEquals(Start.WIDTH, ShadowNatives.sizes.get(wnd).width());
        assertEquals(Start.HEIGHT, ShadowNatives.sizes.get(wnd).height());
        // Frames painted during runFrames are counted first, so only the two direct draws are
        // checked.
        int painted = ShadowNatives.framesPainted.getOrDefault(wnd, 0);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        assertEquals(painted + 2, (int) ShadowNatives.framesPainted.get(wnd));
        assertEquals(2, clears[0]); // the swap keeps the buffer: cleared before each frame

        // context lost: resources go, the loop lets go; the next context takes the window back
        new ContextFactory(view).destroyContext(egl, null, null);
        assertEquals(0, view.nativeWindow);
        assertFalse(AppLoop.peekInstance().frameListeners.contains(view));
        renderer.onSurfaceChanged(gl, Start.WIDTH, Start.HEIGHT);
        assertEquals(wnd, view.nativeWindow);
        assertEquals(1, ShadowNatives.windows.size());
        assertTrue(ShadowNatives.windowsWithResources.contains(wnd));
        assertTrue(AppLoop.peekInstance().frameListeners.contains(view));
    }

    @Test
    public void configChoosersAskForAndPickTheRightConfig() {
        RgbEglConfigChooser rgb = new RgbEglConfigChooser(5, 6, 5, 0, 16, 8);
        // The values appear as red, green, blue, depth and stencil pairs, the order FakeEgl
        // compares; the alpha argument 0 adds no pair.
        assertArrayEquals(new int[]{0x3024, 5, 0x3023, 6, 0x3022, 5, 0x3025, 16, 0x3026, 8, 0x3040, 4, 0x3038},
                rgb.attribs);
        // The given pairs are kept and two extra pairs are inserted before the last element.
        assertArrayEquals(new int[]{1, 2, 0x3040, 4, 12610, 1, 0x3038}, rgb.buildAttribs(new int[]{1, 2, 0x3038}, true));

        // only the exact colour with enough depth and stencil is taken
        FakeEgl egl = new FakeEgl(new int[]{8, 8, 8, 24, 8}, new int[]{5, 6, 5, 16, 0}, new int[]{5, 6, 5, 16, 8});
        // The 8/8/8 config meets the minimums but not the exact colour, and the first 5/6/5 config
        // lacks stencil.
        assertSame(egl.handles.get(2), rgb.chooseConfig(egl.egl(), null));
        // No config has 32 depth bits, so nothing is chosen.
        assertNull(new RgbEglConfigChooser(8, 8, 8, 8, 32, 8).chooseConfig(egl.egl(), null));
        // and the exact alpha
        FakeEgl alpha = new FakeEgl(new int[]{8, 8, 8, 24, 8}, new int[]{8, 8, 8, 24, 8, 8});
        // Alpha must match exactly: the first config has alpha 0, not 8.
        assertSame(alpha.handles.get(1), new RgbEglConfigChooser(8, 8, 8, 8, 16, 0).chooseConfig(alpha.egl(), null));

        // GameSurfaceView's chooser: 8/8/8 first, then 5/6/5
        FakeEgl only565 = new FakeEgl(new int[]{5, 6, 5, 16, 8});
        assertSame(only565.handles.get(0), new EglConfigChooser(16, 8).chooseConfig(only565.egl(), null));
        // Index 1 of a request is its red value and index 7 is its depth value.
        assertEquals(8, only565.asked.get(0)[1]);
        assertEquals(5, only565.asked.get(1)[1]);
        assertEquals(16, only565.asked.get(1)[7]);
        // With no config at all this chooser throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> new EglConfigChooser(16, 8).chooseConfig(new FakeEgl().egl(), null));
    }
}
