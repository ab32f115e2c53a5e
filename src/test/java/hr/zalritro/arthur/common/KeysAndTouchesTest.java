package hr.zalritro.arthur.common;

import static org.junit.Assert.*;

import android.view.*;

import hr.zalritro.arthur.host.*;

import java.lang.reflect.Field;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class KeysAndTouchesTest {
    /** Presses a, DEL, Back, Menu, Search and Volume up; answers the key codes the engine got. */
    private static List<Integer> press(View v) {
        for (int code : new int[] {29, 67, 4, 82, 84, 24}) {
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        }
        return ShadowNatives.keys.stream().map(ShadowNatives.Key::key).toList();
    }

    private static MotionEvent touch(int action, int pointers) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = 10 + i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 1.5f + i;
            coords[i].y = 100.25f;
        }
        return MotionEvent.obtain(0, 0, action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static Field probe() throws Exception {
        Field gles = MGLSurfaceView.class.getDeclaredField("cachedGlVersion");
        gles.setAccessible(true);
        return gles;
    }

    @After
    public void forgetTheProbe() throws Exception {
        // The probed GL version is static, so a value given by one test would carry over; -1 puts
        // it back.
        probe().set(null, -1);
    }

    @Test
    public void keysAndTouchesOnTheAppViewReachTheEngine() {
        App app = Start.launch().get();
        SurfaceView view = Start.find(app.getWindow().getDecorView(), SurfaceView.class);
        WindowSystem.attach(view, Start.WIDTH, Start.HEIGHT);
        // DEL is sent as 8 on key-up only; the volume key stays with the system
        assertEquals(List.of(97, 97, 8, 4, 4, 82, 82, 84, 84), press(view));
        // The third entry, DEL sent as 8, arrives as a release.
        assertFalse(ShadowNatives.keys.get(2).pressed());

        // Six pointers, with the one at index 1 lifting; only the first five reach the engine.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 6));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1));
        ShadowNatives.Touch five = ShadowNatives.touches.get(0);
        assertEquals(5, five.count());
        assertArrayEquals(new long[] {10, 11, 12, 13, 14}, five.ids());
        // Coordinates arrive times 256: x 1.5 gives 384, 2.5 gives 640, and y 100.25 gives 25664.
        assertArrayEquals(new int[] {384, 640, 896, 1152, 1408}, five.x());
        assertEquals(25664, five.y()[4]);
        // One bit per pointer still down; bit 1, the lifting pointer, is clear.
        assertEquals(0b11101, five.buttons());
        // On ACTION_UP no pointer counts as down.
        assertEquals(0, ShadowNatives.touches.get(1).buttons());
    }

    @Test
    public void theGlViewMapsKeysOnceItHasAWindow() throws Exception {
        probe().set(null, 2); // the host has no EGL to probe: its answer is given
        ShadowNatives.useAppView = false;
        App app = Start.launch().get();
        GameSurfaceView view = Start.find(app.getWindow().getDecorView(), GameSurfaceView.class);
        // Without a surface the view takes neither keys nor touches.
        assertFalse(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1)));

        // Creating the surface gives the view its native window, after which keys and touches are
        // taken.
        new GLRenderer(view).onSurfaceCreated(null, null);
        // DEL is 8 both ways; volume is no game key going down and passes as it is going up
        assertEquals(List.of(97, 97, 8, 8, 4, 4, 82, 82, 84, 84, 24), press(view));
        assertEquals(view.nativeWindow, ShadowNatives.keys.get(0).wnd());
        assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1)));
    }
}
