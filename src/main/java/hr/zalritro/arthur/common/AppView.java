/*
 * Shows frames rendered by native code in a SurfaceView and forwards key and touch input to the
 * same native window. When the surface is created, it makes the native window once and registers
 * itself with the AppLoop as a frame listener. Each surfaceChanged reallocates the bitmap that
 * native code paints into, and each onFrame copies that bitmap onto the surface canvas.
 * surfaceDestroyed reverses the registration and releases the native window, resetting the handle
 * to zero.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

class AppView extends SurfaceView implements
        SurfaceHolder.Callback, FrameListener
{
    /**
     * RGB_565 bitmap matching the surface size; null until the first surfaceChanged.
     */
    private Bitmap frameBitmap = null;
    private TouchForwarder touchForwarder = new TouchForwarder();
    private SurfaceHolder surfaceHolder;
    /**
     * Native window handle; 0 means none, which is how surfaceCreated knows to create it.
     */
    private long nativeWindow = 0;
    private AppLoop appLoop;

    public AppView(Context context) {
        super(context);
        Logger.info("Create AppView");
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public void onFrame() {
        int sw = getWidth();
        int sh = getHeight();
        // Before layout the view has zero size, so there is nothing to paint into.
        if ((0 == sw) || (0 == sh)) {
            return;
        }

        SurfaceHolder holder = getHolder();

        if (!holder.getSurface().isValid()) {
            return;
        }

        // Native code decides whether a repaint is due; false leaves the previous picture on
        // screen.
        if (!Natives.requestPaint(nativeWindow, false))
            return;

        Natives.paintFrame(nativeWindow, frameBitmap);

        Canvas canvas = null;
        try {
            // lockCanvas can return null while the surface is going away; the bitmap is then
            // painted but not shown.
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null)
                canvas.drawBitmap(frameBitmap, 0, 0, null);
        } finally {
            if (canvas != null)
                surfaceHolder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back, Menu and Search pass through as Android key codes. Other printing keys are sent as
        // their Unicode character, and non-printing keys return false so the system handles them.
        int replacementKeyCode = -1;
        switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                replacementKeyCode = keyCode;
                break;
            default:
                if (!event.isPrintingKey())
                    return false;
                replacementKeyCode = event.getUnicodeChar();
                break;
        }
        return Natives.key(nativeWindow, replacementKeyCode, event.getMetaState(), true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int replacementKeyCode = -1;
        switch(keyCode) {
            // Delete is mapped to character 8 only here, on key release.
            case KeyEvent.KEYCODE_DEL:
                replacementKeyCode = 8;
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                replacementKeyCode = keyCode;
                break;
            default:
                if (!event.isPrintingKey())
                    return false;
                replacementKeyCode = event.getUnicodeChar();
                break;
        }

        return Natives.key(nativeWindow, replacementKeyCode, event.getMetaState(), false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        return touchForwarder.dispatchTouch(nativeWindow, touchEvent);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.info("surfaceChanged");
        // Recreated on every size change so the bitmap always matches the size passed to native
        // code below.
        frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Natives.sizeChanged(nativeWindow, width, height, App.getViewDpi(this));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Logger.info("surfaceCreated");
        holder.setKeepScreenOn(true);

        // peekInstance does not create the loop, so AppLoop.getInstance must already have run.
        appLoop = AppLoop.peekInstance();

        if (nativeWindow == 0) {
            nativeWindow = Natives.createWindow(0, holder.getSurfaceFrame().width(),
                    holder.getSurfaceFrame().height(),
                    App.getViewDpi(this),
                    31);
            ViewHostRegistry.attach(nativeWindow, getContext(), 31);
        }
        // Runs even when the window already exists, so a surface that comes back resumes frames.
        appLoop.addFrameListener(this);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.info("surfaceDestroyed");
        holder.setKeepScreenOn(false);
        // Unregistered before the window is destroyed, so onFrame is no longer called with this
        // handle.
        appLoop.removeFrameListener(this);
        Natives.destroyWindow(nativeWindow);
        ViewHostRegistry.release(nativeWindow);
        nativeWindow = 0;
    }

}
