/*
 * Callback that AppLoop invokes on the main thread once per foreground frame.
 */
package hr.zalritro.arthur.common;

public interface FrameListener {
    public void onFrame();
}
