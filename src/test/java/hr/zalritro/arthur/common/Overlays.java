package hr.zalritro.arthur.common;

import android.view.SurfaceView;
import android.view.View;

import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.Start;
import hr.zalritro.arthur.host.WindowSystem;

import org.robolectric.android.controller.ActivityController;

/** Starts App as a user does, gives its surface view a surface and answers the engine's window for it. */
final class Overlays {
    static ActivityController<App> app;

    /**
     * Returns the engine window handle for AppView. The controller stays in app so decor() can
     * reach it.
     */
    static long start() {
        app = Start.launch();
        WindowSystem.attach(Start.find(decor(), SurfaceView.class), Start.WIDTH, Start.HEIGHT);
        // Frames let the engine create its windows before the handle is read.
        Start.runFrames(100);
        // AppView's window is the newest of type 0 (the engine stand-in keeps earlier tests' windows).
        return ShadowNatives.windows.values().stream().filter(w -> w.type() == 0)
                .mapToLong(ShadowNatives.Window::handle).max().getAsLong();
    }

    static View decor() {
        return app.get().getWindow().getDecorView();
    }
}
