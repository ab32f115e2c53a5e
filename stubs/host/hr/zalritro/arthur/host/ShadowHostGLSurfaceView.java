// Host stand-in for GLSurfaceView under the window system of ShadowHostSurfaceView: GLSurfaceView
// needs a shadow of the same family as its SurfaceView shadow, or getHolder fails. Like
// Robolectric's own GLSurfaceView shadow, onPause and onResume do nothing (no GL thread runs here).
package hr.zalritro.arthur.host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLSurfaceView.class)
public class ShadowHostGLSurfaceView extends ShadowHostSurfaceView {

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
