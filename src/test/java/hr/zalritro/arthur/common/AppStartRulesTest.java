package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.*;
import android.view.*;

import hr.zalritro.arthur.host.*;

import java.nio.file.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartRulesTest {
    /** App with the windowedOrientations mask "2" instead of the shipped "0". */
    public static class MaskedApp extends App {
        /**
         * Built once and cached, so every getResources call returns the same object.
         */
        private Resources masked;

        @Override
        public Resources getResources() {
            Resources r = super.getResources();
            if (masked == null)
                masked = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the windowedOrientations string is replaced; every other id reads
                        // the real resources.
                        return id == AppResources.windowedOrientations ? "2" : super.getString(id);
                    }
                };
            return masked;
        }
    }

    private static Path file(String name) {
        return Path.of(AppClass.getInstance().getDataPath(), name);
    }

    private static String data(String name) throws Exception {
        // Returns null for a missing file. The text is trimmed, so a trailing newline does not
        // matter.
        return Files.exists(file(name)) ? Files.readString(file(name)).trim() : null;
    }

    private static void put(String name, String text) throws Exception {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    private static String version() throws Exception {
        AppClass app = AppClass.getInstance();
        // The version token is lastUpdateTime as a decimal string, the same text expected in
        // version.bin.
        return "" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).lastUpdateTime;
    }

    private static boolean fullscreen(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void firstStartRefreshesTheAssetsByTheRules() throws Exception {
        // These files exist before the first start. Afterwards Arthur.ini and notes.txt keep their
        // text and support.db holds the bundled copy. Arthur.dat and the map are deleted,
        // bundled_content.db is added and Arthur.acp stays absent.
        for (String name : new String[] {"Arthur.ini", "support.db", "Arthur.dat", "Maps/europe.map", "notes.txt"})
            put(name, "local");
        Start.launch();
        assertEquals("local", data("Arthur.ini"));
        assertEquals("support", data("support.db"));
        assertEquals("bundled", data("bundled_content.db"));
        assertNull(data("Arthur.dat"));
        assertNull(data("Maps/europe.map"));
        assertNull(data("Arthur.acp"));
        assertEquals("local", data("notes.txt"));
        // version.bin records the installed version, so the next start can skip the refresh.
        assertEquals(version(), data("version.bin"));
    }

    @Test
    public void anUnchangedVersionSkipsTheRefresh() throws Exception {
        // With a matching version nothing is refreshed: Arthur.dat survives, Arthur.ini is not
        // created and the engine still starts once.
        put("version.bin", version() + "\n");
        put("Arthur.dat", "local");
        Start.launch();
        assertEquals("local", data("Arthur.dat"));
        assertNull(data("Arthur.ini"));
        assertEquals(1, ShadowNatives.inits.size());
    }

    @Test
    public void orientationFollowsTheLockAndFullscreenTheMask() {
        // A landscape lock forces landscape and fullscreen. Clearing it with 0 and resuming
        // returns to SCREEN_ORIENTATION_USER.
        ShadowNatives.lockedOrientation = Configuration.ORIENTATION_LANDSCAPE;
        ActivityController<App> c = Start.launch();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, c.get().getRequestedOrientation());
        assertTrue(fullscreen(c.get()));
        ShadowNatives.lockedOrientation = 0;
        c.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, c.get().getRequestedOrientation());

        // With mask "2", landscape is windowed and portrait is fullscreen.
        MaskedApp masked = Robolectric.buildActivity(MaskedApp.class).setup().get();
        Configuration conf = new Configuration(masked.getResources().getConfiguration());
        conf.orientation = Configuration.ORIENTATION_LANDSCAPE;
        masked.onConfigurationChanged(conf);
        assertFalse(fullscreen(masked));
        conf.orientation = Configuration.ORIENTATION_PORTRAIT;
        masked.onConfigurationChanged(conf);
        assertTrue(fullscreen(masked));
    }

    @Test
    public void resultsGoTo2016HandlerOrOnceToTheStoredCallback() {
        App app = Start.launch().get();
        // Request code 2016 goes to the GPS status path, which reports false for a cancelled
        // result.
        app.onActivityResult(2016, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(false), ShadowNatives.gpsStatuses);

        List<Integer> got = new ArrayList<>();
        app.startForResult(new Intent(Intent.ACTION_PICK), (code, result, data) -> got.add(result));
        int code = shadowOf(app).getNextStartedActivityForResult().requestCode;
        // The stored callback is dropped after its first result. The second result with the same
        // code is ignored, and neither reaches the GPS path.
        app.onActivityResult(code, Activity.RESULT_OK, null);
        app.onActivityResult(code, Activity.RESULT_FIRST_USER, null);
        assertEquals(List.of(Activity.RESULT_OK), got);
        assertEquals(1, ShadowNatives.gpsStatuses.size());
    }

    @Test
    public void theEngineAsksForARestart() {
        App app = Start.launch().get();
        WindowSystem.attach(Start.find(app.getWindow().getDecorView(), SurfaceView.class), Start.WIDTH, Start.HEIGHT);
        // With the engine returning -2 here, 50 frames are enough for the app to schedule an alarm
        // for its own package, finish and exit.
        ShadowNatives.inputResult = -2;
        Start.runFrames(50);
        AlarmManager alarms = (AlarmManager) AppClass.getInstance().getSystemService(Context.ALARM_SERVICE);
        assertEquals(app.getPackageName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getPackage());
        assertTrue(app.isFinishing() && ShadowNatives.exited);
    }
}
