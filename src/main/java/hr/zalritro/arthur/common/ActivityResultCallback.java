package hr.zalritro.arthur.common;

import android.content.Intent;

import java.io.Serializable;

/**
 * Serializable so an instance can travel as an Intent extra, as AppBroadcastReceiver expects.
 */
public interface ActivityResultCallback extends Serializable {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
