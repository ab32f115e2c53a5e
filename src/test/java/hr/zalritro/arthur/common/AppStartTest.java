package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceView;

import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.Start;
import hr.zalritro.arthur.host.WindowSystem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsAndEngineFramesReachTheSurface() {
        App app = Start.launch().get();

        assertTrue(AppClass.getInstance().isInitialized());
        // The engine is initialised exactly once per launch.
        assertEquals(1, ShadowNatives.inits.size());
        SurfaceView surface = Start.find(app.getWindow().getDecorView(), SurfaceView.class);
        assertTrue(surface instanceof AppView);

        // No frame is drawn until the surface has a size attached.
        WindowSystem.attach(surface, Start.WIDTH, Start.HEIGHT);
        Start.runFrames(500);

        Bitmap frame = WindowSystem.lastFrame(surface);
        assertNotNull(frame);
        assertTrue(ShadowNatives.framesPainted.values().iterator().next() > 0);
        // A pixel near the top at mid width must be opaque, which shows the engine painted the
        // frame rather than leaving it empty.
        assertEquals(0xFF, Color.alpha(frame.getPixel(Start.WIDTH / 2, 2)));
    }
}
