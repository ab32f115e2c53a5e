package hr.zalritro.arthur.common;

import android.view.MotionEvent;

public class TouchForwarder {
    final long[] pointerIds = new long[5];
    final int[] pointerXs = new int[5];
    final int[] pointerYs = new int[5];

    public TouchForwarder() {
    }

    public boolean dispatchTouch(long window, MotionEvent event) {
        int actionMasked = event.getActionMasked();
        boolean pointersDown = false;
        int actionEventPointerIndex = -1;

        if (actionMasked != MotionEvent.ACTION_UP && actionMasked != MotionEvent.ACTION_CANCEL) {
            pointersDown = true;

            if (actionMasked == MotionEvent.ACTION_POINTER_UP) {
                actionEventPointerIndex = event.getActionIndex();
            }
        }

        // Pointers beyond the fifth are dropped. The arrays are reused, so entries past count keep
        // old values.
        int count = Math.min(event.getPointerCount(), 5);
        int buttons = 0;

        for (int j = 0; j < count; j++) {
            pointerIds[j] = event.getPointerId(j);
            // coordinates are passed as fixed point with 8 fractional bits
            pointerXs[j] = (int) (event.getX(j) * 256.0f);
            pointerYs[j] = (int) (event.getY(j) * 256.0f);

            // bit per pointer that is still down
            if (pointersDown && j != actionEventPointerIndex) {
                buttons |= (1 << j);
            }
        }

        Natives.touchEvent(window, count,
                pointerIds,
                pointerXs,
                pointerYs, buttons
        );

        // Every event is reported as consumed.
        return true;
    }
}
