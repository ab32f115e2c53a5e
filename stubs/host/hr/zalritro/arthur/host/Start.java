// The start: the host's part of starting the app as its users do. Robolectric creates AppClass
// from the manifest and launches App with the launcher intent; where App hands over to the
// permission screen, the row is tapped and the permission granted as a new user would; the
// window system gives App's surface view its surface; the main looper runs about a second of
// frames. It prints what happened and saves the surface's last frame under target/.
package hr.zalritro.arthur.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;


import hr.zalritro.arthur.common.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static final int WIDTH = 800;
    public static final int HEIGHT = 480;

    /** Launches App with the launcher intent, through the permission screen when App hands over. */
    public static ActivityController<App> launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<App> controller = Robolectric.buildActivity(App.class, launcher).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        } else {
            // As on a device, an activity that finishes in onCreate is destroyed and never resumed.
            controller.destroy();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null)
                throw new IllegalStateException("App finished without starting another screen");
            Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            log("App handed over to " + screen.getClass().getSimpleName());
            grantFromList(screen);
            Intent back = shadowOf(app).getNextStartedActivity();
            if (back == null)
                throw new IllegalStateException("the permission screen did not start the app");
            controller = Robolectric.buildActivity(App.class, back).setup();
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the first row of the permission list and grants what the system was asked for. */
    public static void grantFromList(Activity screen) {
        ListView list = find(screen.getWindow().getDecorView(), ListView.class);
        shadowOf(list).populateItems();
        list.getChildAt(0).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        log("asked for " + String.join(", ", request.requestedPermissions));
        // The system grants the whole location group.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The first view of the given type under root, depth first. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Runs the main looper for about ms milliseconds of frames. */
    public static void runFrames(long ms) {
        for (long t = 0; t < ms; t += 16)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    @Test
    public void start() throws IOException {
        App app = launch().get();
        SurfaceView surface = find(app.getWindow().getDecorView(), SurfaceView.class);
        log("surface view: " + surface.getClass().getSimpleName());
        WindowSystem.attach(surface, WIDTH, HEIGHT);
        runFrames(1000);
        log("engine initialised: " + ShadowNatives.initialized + ", windows: " + ShadowNatives.windows.size()
                + ", frames painted: " + ShadowNatives.framesPainted.values()
                + ", frames on the surface: " + WindowSystem.framesPosted(surface));
        Bitmap frame = WindowSystem.lastFrame(surface);
        if (frame == null)
            throw new AssertionError("no frame reached the surface");
        File out = new File("target/start-frame.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        log("last frame saved to " + out.getAbsolutePath());
    }

    private static void log(String message) {
        System.out.println("[start] " + message);
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
