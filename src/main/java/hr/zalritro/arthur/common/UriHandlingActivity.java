/*
 * Turns an incoming URI into an ApiRequest for AppLoop, then launches the app and closes itself.
 * When a title override is active, a URI that uses the app title as its scheme is rewritten to the
 * app group scheme. An embedded "//api?d=" payload is URL-decoded, then Base64-decoded into the
 * request data.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import hr.zalritro.arthur.common.utils.Base64Encoder;

import java.net.URLDecoder;

/**
 * Activity that forwards the URI it was started with to the app.
 */
public class UriHandlingActivity extends Activity {

	/**
	 * Process incoming {@code URI} from external application.
	 *
	 * @param intent to process
	 */
	public static void processIntent(Intent intent) {
		if (intent == null)
			return;
		
		String uri = intent.getDataString();
		if (uri == null || uri.length() == 0)
			return;

		Logger.debug("processURLRequest " + uri);
		if (AppClass.getInstance().hasTitleOverride()) {
			Uri data = intent.getData();
			if (data.getScheme() != null && data.getScheme().equals(App.getAppTitle())) {
				uri = data.buildUpon().scheme(App.getAppGroup()).build().toString();
			}
		}

		int apiOffset = uri.indexOf("//api?d=");
		String payload = null;
		if (apiOffset > 0) {
			try {
				String decoded = URLDecoder.decode(uri.substring(apiOffset + "//api?d=".length()), "UTF-8");
				payload = new String(Base64Encoder.decode(decoded), "UTF-8");
				uri = App.getAppGroup() + "://api?";
			} catch (Exception e) {
				Logger.debug("Error decoding API URI: " + uri, e.getMessage());
			}
		}
		ApiRequest request = new ApiRequest();
		request.uri = uri;

		if (payload != null)
			request.data = payload;
		AppLoop.enqueueRequest(request);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The request is queued before launchApp runs and the activity finishes.
		processIntent(getIntent());
		App.launchApp(this);
		finish();
	}
}
