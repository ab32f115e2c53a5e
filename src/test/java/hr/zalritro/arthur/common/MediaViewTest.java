package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;

import hr.zalritro.arthur.host.ShadowHostVideoView;
import hr.zalritro.arthur.host.Start;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class MediaViewTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Polls up to 100 times, 20 ms apart and idling the main looper, while status is 1; answers
     * the status it ends on.
     */
    private static int loaded(ArthurMediaView media) throws InterruptedException {
        for (int i = 0; i < 100 && media.status() == 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return media.status();
    }

    @Test
    public void engineShowsAnImageAtTheBounds() throws Exception {
        File image = folder.newFile("sign.png");
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        long wnd = Overlays.start();
        ArthurMediaView media = (ArthurMediaView) Callback.instance().createMediaView(wnd);
        // Given as RGBA and shown as ARGB: 0x00FF00FF becomes 0xFF00FF00.
        media.setBackground(0x00FF00FF);
        media.load(image.toURI().toString());
        // Arguments in this order lay the box out at left 60, top 40, right 300, bottom 200.
        media.show(300, 200, 60, 40);

        // Status 2 for a loaded image, 4 for the failed load below.
        assertEquals(2, loaded(media));
        Start.runFrames(50);
        ImageMediaView view = Start.find(Overlays.decor(), ImageMediaView.class);
        View box = (View) view.getParent();
        assertTrue(view.isShown());
        assertEquals(new Rect(60, 40, 300, 200), new Rect(box.getLeft(), box.getTop(), box.getRight(), box.getBottom()));
        assertEquals(0xFF00FF00, ((ColorDrawable) box.getBackground()).getColor());

        media.load(new File(folder.getRoot(), "missing.png").toURI().toString());
        assertEquals(4, loaded(media));
    }

    @Test
    public void videoStatesFollowThePlayerAndTheAppLifecycle() {
        long wnd = Overlays.start();
        ArthurMediaView media = (ArthurMediaView) Callback.instance().createMediaView(wnd);
        media.load("/sdcard/route.mp4");
        media.show(0, 0, 320, 240);
        VideoMediaView video = Start.find(Overlays.decor(), VideoMediaView.class);
        ShadowHostVideoView player = Shadow.extract(video);

        assertEquals("/sdcard/route.mp4", player.getVideoPath());
        assertEquals(View.VISIBLE, video.getVisibility());
        // Video statuses: 1 until prepared, 3 playing, 2 paused, 0 stopped, 4 failed.
        assertEquals(1, media.status());
        player.prepared();
        assertEquals(3, media.status());
        video.seekTo(5000);
        // Rewind goes back to position 0 and leaves the video paused.
        media.rewind();
        assertEquals(2, media.status());
        assertEquals(0, video.getCurrentPosition());
        media.play();
        assertEquals(3, media.status());
        media.pause();
        assertEquals(2, media.status());

        // Back from the background, a paused or ended video plays on.
        Overlays.app.pause().resume();
        assertEquals(3, media.status());
        assertTrue(video.isPlaying());

        media.stop();
        assertEquals(0, media.status());
        // A player error reports 4 even after a stop.
        player.failed(1, 0);
        assertEquals(4, media.status());

        // The media view's listener leaves on destroy while listeners registered after it are told.
        Callback.instance().createTextInput(wnd, 1f);
        Callback.instance().createTextInput(wnd, 1f);
        Overlays.app.pause().stop().destroy();
    }
}
