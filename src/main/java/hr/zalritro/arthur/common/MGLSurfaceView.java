/*
 * Abstract GLSurfaceView that links an on-screen surface to a native window handle. The
 * constructor picks a GLES version, installs the EGL factories and renderer, and draws only when
 * asked. onFrame takes at most one queued resize request, passes the new size to native code, and
 * calls requestRender only when native code asks for a paint. Key and touch events are forwarded
 * with the same handle; a handle of 0 means no native window. The package-private fields are
 * shared with the factory and renderer objects, which are given this view.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public abstract class MGLSurfaceView extends GLSurfaceView implements FrameListener {

    /**
     * -1 means not probed yet; a successful probe caches 2 or 3, and a failed one leaves -1 so the
     * next call probes again.
     */
    private static int cachedGlVersion = -1;
    int screenFlags;
    long nativeWindow = 0;
    boolean bufferPreserved;
    /**
     * A concurrent queue, so requests can be added and polled on different threads without extra
     * locking.
     */
    final ConcurrentLinkedQueue<ResizeRequest> resizeQueue = new ConcurrentLinkedQueue<>();
    private TouchForwarder touchHandler = new TouchForwarder();
    final AppLoop appLoop = AppLoop.peekInstance();


    public MGLSurfaceView(Context context) {
        super(context);

        // GLSurfaceView requires the client version, factories and config chooser to be set before
        // setRenderer.
        setEGLContextClientVersion(detectGlesVersion());

        setEGLWindowSurfaceFactory(new WindowSurfaceFactory(this));
        setEGLContextFactory(new ContextFactory(this));
        setEGLConfigChooser(createEglConfigChooser());
        setRenderer(new GLRenderer(this));
        // On-demand mode: a frame is drawn only after requestRender.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Returns false for the listed volume and media keys and true for every other code.
     */
    public static boolean isGameKey(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_CLOSE:
            case KeyEvent.KEYCODE_MEDIA_EJECT:
            case KeyEvent.KEYCODE_MEDIA_RECORD:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
            case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
            case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                return false;
        }

        return true;
    }

    /**
     * Probes the default display: it initializes it, picks an 8-bit RGB config, tries a GLES 3
     * context and falls back to GLES 2. It returns 0 if any step fails, and destroys its test
     * context afterwards.
     */
    public static int detectGlesVersion() {
        if (cachedGlVersion != -1)
            return cachedGlVersion;

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        if (display == EGL10.EGL_NO_DISPLAY)
            return 0;

        if (!egl.eglInitialize(display, new int[2]))
            return 0;

        int[] attr = new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        if (!egl.eglChooseConfig(display, attr, configs, 1, new int[]{0}))
            return 0;

        // Set to 3 before the attempt; the fallback below lowers it to 2.
        cachedGlVersion = 3;

        int[] attrs = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL10.EGL_NONE};
        EGLContext context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, attrs);

        if ((context == null) || (context == EGL10.EGL_NO_CONTEXT)) { // GLES 3 context not supported, fallback to GLES 2
            cachedGlVersion = 2;
            attrs[1] = 2;
            context = egl.eglCreateContext(display, configs[0], EGL10.EGL_NO_CONTEXT, attrs);
        }

        // Neither probe gave a context: nothing is cached, so the next call probes again.
        if ((context == null) || (context == EGL10.EGL_NO_CONTEXT)) {
            cachedGlVersion = -1;
            return 0;
        }

        egl.eglDestroyContext(display, context);
        egl.eglTerminate(display);

        return cachedGlVersion;
    }

    public abstract EGLConfigChooser createEglConfigChooser();

    protected int getAppScale() {
        return App.getViewDpi(this);
    }

    public abstract int getScreenFlags();

    public void onSurfaceReady() {
    }

    @Override
    public void onFrame() {
        if (nativeWindow == 0) {
            Logger.debug(this, "screen was destroyed");
            return;
        }

        // Switches back to on-demand mode if something left the view rendering continuously.
        if (getRenderMode() != RENDERMODE_WHEN_DIRTY) {
            setRenderMode(RENDERMODE_WHEN_DIRTY);
        }

        // Only one request is taken per frame; any further ones wait for later frames.
        ResizeRequest request = resizeQueue.poll();

        // An empty request, such as the 0x0 one from queueResize, skips sizeChanged but still
        // counts as a resize, so requestPaint is asked to refresh the surface.
        if (request != null && !request.isEmpty())
            Natives.sizeChanged(nativeWindow, request.width, request.height, getAppScale());

        boolean resized = request != null;

        if (Natives.requestPaint(nativeWindow, resized))
            requestRender();
    }

    public void queueResize() {
        ResizeRequest request = new ResizeRequest(0, 0);
        resizeQueue.add(request);
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        // DEL becomes 8. Printing keys other than BACK, MENU and SEARCH become their Unicode
        // character, for example 97 for an unshifted A key. Every other key keeps its Android key
        // code.
        if (key == KeyEvent.KEYCODE_DEL)
            key = 8;
        else if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_MENU && key != KeyEvent.KEYCODE_SEARCH
                && event.isPrintingKey())
            key = event.getUnicodeChar();

        return Natives.key(nativeWindow, key, event.getMetaState(), true);
    }

    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        if (nativeWindow == 0)
            return false;

        if (key == KeyEvent.KEYCODE_DEL)
            key = 8;
        else if (key != KeyEvent.KEYCODE_BACK && key != KeyEvent.KEYCODE_MENU && key != KeyEvent.KEYCODE_SEARCH
                && event.isPrintingKey())
            key = event.getUnicodeChar();

        return Natives.key(nativeWindow, key, event.getMetaState(), false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (nativeWindow == 0)
            return false;

        return touchHandler.dispatchTouch(nativeWindow, event);
    }
}
