/*
 * Turns an activity result into an ApiRequest whose URI carries the result intent. The intent is
 * written in intent-URI form. Each extra not already in it is added as a "JS.key=value;" entry,
 * with the value converted to JSON and URI-encoded. The request URI becomes responseUri, a slash,
 * and that string without its "intent:" prefix. A null result still queues a request with the bare
 * responseUri.
 */
package hr.zalritro.arthur.common;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Responder that bundles up activity response as a
 * query parameter and as such can return it in a web
 * application
 */
class IntentJsResponder implements ActivityResultCallback {
	private final String responseUri;

	IntentJsResponder(String responseUri) {
		this.responseUri = responseUri;
	}

	private String encodeValue(Object o) {
		Object result;
		try {
			// Collections and arrays become JSON arrays. Any other object becomes a JSON object of
			// its declared fields, read by reflection. Any failure puts the exception message in
			// place of the value.
			if (o instanceof Collection) {
				result = new JSONArray((Collection)o);
			} else if (o.getClass().isArray()) {
				result = new JSONArray();
				int length = Array.getLength(o);
				for(int i = 0;i < length; ++i) {
					((JSONArray)result).put(Array.get(o, i));
				}
			} else {
				result = new JSONObject();
				for(Field f : o.getClass().getDeclaredFields()) {
					f.setAccessible(true);
					((JSONObject)result).put(f.getName(), f.get(o));
				}
			}
		} catch(Exception e) {
			result = e.getMessage();
		}
		return Uri.encode(result.toString());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			Logger.debug(this, "data is NULL for response_uri " +  responseUri);
			ApiRequest request = new ApiRequest();
			request.uri = responseUri;
			AppLoop.enqueueRequest(request);
			return;
		}
		
		String uri = data.toUri(Intent.URI_INTENT_SCHEME);
		Bundle extras = data.getExtras();
		if (extras != null) {
			for(String key : extras.keySet()) {
				// Matching is on plain text, so a key whose text occurs anywhere in the URI is
				// skipped.
				if (uri.contains(key))
					continue;
				Object value = extras.get(key);
				if (value != null) {
					StringBuilder sb = new StringBuilder(uri);
					int endPos = uri.lastIndexOf("end");
					// Inserted before the trailing "end" of the intent URI so it stays parseable.
					sb.insert(endPos, "JS." + key + "=" + encodeValue(value) + ";");
					uri = sb.toString();
				}
			}
		}
		ApiRequest request = new ApiRequest();
		request.uri = responseUri + "/" + uri.replaceFirst("intent:", "");
		AppLoop.enqueueRequest(request);
	}
}
