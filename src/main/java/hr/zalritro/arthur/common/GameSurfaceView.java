package hr.zalritro.arthur.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;

import hr.zalritro.arthur.common.carlink.CarLinks;

public class GameSurfaceView extends MGLSurfaceView {

    public GameSurfaceView(Context context) {
        super(context);
    }

    @Override
    public int getAppScale() {
        // A nonzero scale from the car link overrides the view's own.
        int linkScale = CarLinks.getInstance().processView(this);
        if (linkScale != 0) {
            return linkScale;
        }

        return super.getAppScale();
    }

    @Override
    public GLSurfaceView.EGLConfigChooser createEglConfigChooser() {
        // 16-bit depth and 8-bit stencil.
        return new EglConfigChooser(16, 8);
    }

    @Override
    public int getScreenFlags() {
        return CarLinks.getInstance().getCurrentType();
    }

    @Override
    public void onSurfaceReady() {
        CarLinks.getInstance().stopCurrent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The link may remap the key. A result of -1 means it consumed the event.
        keyCode = CarLinks.getInstance().dispatchKeyEvent(keyCode, event);
        if (keyCode == -1) {
            return true;
        }

        // Keys that are not game keys return false, leaving them to the system.
        if (isGameKey(keyCode)) {
            return super.onKeyDown(keyCode, event);
        }

        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key-ups pass on without the game-key filter.
        keyCode = CarLinks.getInstance().dispatchKeyEvent(keyCode, event);
        if (keyCode == -1) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }
}
