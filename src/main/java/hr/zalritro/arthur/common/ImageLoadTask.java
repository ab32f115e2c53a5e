/*
 * Downloads and decodes one image in the background for an ImageMediaView and reports the outcome
 * through the view's state field. The background step opens the URL stream and decodes it, logging
 * any exception and yielding null. On completion a bitmap is shown with state 2, while null clears
 * the image with state 4. Cancellation sets state 0. The view is held weakly, so results for a
 * collected view are dropped.
 */
package hr.zalritro.arthur.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;

class ImageLoadTask extends AsyncTask
{
    final WeakReference<ImageMediaView> viewRef;

    public ImageLoadTask(ImageMediaView view) {
        viewRef = new WeakReference<>(view);
    }

    protected Bitmap download(String... urls) {
        String urlDisplay = urls[0];
        Bitmap bit = null;
        
        try (InputStream is = new URL(urlDisplay).openStream()) {
            bit = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            Logger.error(this, "Error loading image", e);
        }
        
        return bit;
    }

    protected void showBitmap(Bitmap bitmap) {
        ImageMediaView imageView = viewRef.get();
        if (imageView == null) {
            return;
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.show();
            imageView.state = 2;
        } else {
            imageView.setImageDrawable(null);
            imageView.state = 4;
        }
    }
    
    @Override
    protected Object doInBackground(Object[] urls) {
        // The cast holds because ImageMediaView.setSource executes the task with a String array,
        // which becomes the params array itself. Only its first URL is used.
        return download((String[])urls);
    }

    @Override
    protected void onCancelled() {
        ImageMediaView imageView = viewRef.get();
        if (imageView == null) {
            return;
        }

        imageView.state = 0;
    }
    
    @Override
    protected void onPostExecute(Object result){
        showBitmap((Bitmap)result);
    }
}
