/*
 * Shows an image under the MediaRenderer contract, loading it with ImageLoadTask. The view starts
 * invisible. setSource sets state 1 and starts a task, which later sets state 2, 4 or 0. hide and
 * reset cancel a running task, and play, pause and rewind do nothing. Back-key events go to
 * ViewHostRegistry with nativeHandle, while other keys get default handling.
 */
package hr.zalritro.arthur.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatImageView;
import android.view.KeyEvent;
import android.view.View;

@SuppressLint("ViewConstructor")
class ImageMediaView extends AppCompatImageView
        implements MediaRenderer
{
    public long nativeHandle;
    public int state = 0;

    private ImageLoadTask loadTask;

    public ImageMediaView(Context context, long nativeHandle) {
        super(context);
        setVisibility(View.INVISIBLE);
        this.nativeHandle = nativeHandle;
    }
  
    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }
    
    @Override
    public void setSource(String path) {
        // While a task is pending or running, a new path is ignored rather than queued. A finished
        // or cancelled task lets the next call start fresh.
        if (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED || loadTask.isCancelled()) {
            state = 1;
            loadTask = new ImageLoadTask(this);
            loadTask.execute(new String[]{path});
        }
    }
    
    @Override
    public void hide() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void play() {
        // nothing to do here
    }

    @Override
    public void pause() {
        // nothing to do here
    }
    
    @Override
    public void reset() {
        // Reset clears the drawable but leaves state as it is; only a task that actually gets
        // cancelled sets 0, through onCancelled.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        setImageDrawable(null);
    }
    
    
    @Override
    public void rewind() {
        // nothing to do here
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ViewHostRegistry.sendKeyDown(nativeHandle, keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ViewHostRegistry.sendKeyUp(nativeHandle, keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
