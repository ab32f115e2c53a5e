/*
 * Lazily created singleton that owns a background HandlerThread and routes API responses through
 * it. postApp and postWebView wrap the context, id and text in a ContextConfig message. The
 * handler then calls deliverToApp, which sends by id or through JsonBridge when the id is 0, or
 * deliverToWebView, which stores the response and then sends the callback. handleIntent works in
 * the other direction: it accepts only intents whose data matches the API scheme and URL, and
 * queues them as ApiRequest objects on AppLoop.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import hr.zalritro.arthur.api.ApiIntentSender;
import hr.zalritro.arthur.api.JsonBridge;
import hr.zalritro.arthur.api.RequestManager;
import hr.zalritro.arthur.api.ResponseStore;

/**
 * Utility class which handles app &lt;-&gt; js api communication
 */
public class ApiResponder {

	private static ApiResponder instance;

	private ApiResponder() {
		JsonRequestService.install();
		
		// initialize thread and handler
		apiThread = new HandlerThread("ApiHandler");
		apiThread.start();
		// Runs on the looper of apiThread, so deliveries happen off the caller's thread in posting
		// order; message codes other than the two posted here are returned as unhandled.
		apiHandler = new Handler(apiThread.getLooper(), message -> {
			switch (message.what) {
			case 3467258: {
				ContextConfig rc = (ContextConfig) message.obj;
				deliverToApp(rc.context, rc.code, rc.text);
				return true;
			}
			case 3467277: {
				ContextConfig rc = (ContextConfig) message.obj;
				deliverToWebView(rc.context, rc.code, rc.text);
				return true;
			}
			default:
				return false;
			}
		});
	}
	private HandlerThread apiThread;
	private Handler apiHandler;
	
	public static void ensureInstance() {
		if (instance == null) {
			instance = new ApiResponder();
		}
	}
	
	private void deliverToApp(Context context, long id, String response) {
		Logger.debug(this, "sending API response");
		// Id 0 means there is no intent target, so the response goes to the JSON bridge instead.
		if (id != 0) {
			ApiIntentSender.sendResponse(context, id, response);
		} else {
			JsonBridge.getInstance().respond(response);
		}
	}

	public static ApiResponder getInstance() {
		if (instance == null) {
			ensureInstance();
		}
		return instance;
	}
	
	private void deliverToWebView(Context context, long id, String response) {
		ResponseStore.getInstance().put(id, response);
		ApiIntentSender.sendCallback(context, id, response);
	}

	public void postApp(Context context, int id, String response) {
		Message m = apiHandler.obtainMessage(3467258);
		m.obj = new ContextConfig(context, id, response);
		m.sendToTarget();
	}

	public void handleIntent(Context context, Intent intent) {
		if (intent == null)
			return;
		
		Uri uri = intent.getData();
		if (uri == null) {
			Logger.debug(this, "Empty URL!");
			return;
		}

		ApiRequest request = new ApiRequest();
		if (!RequestManager.scheme.equals(uri.getScheme())) {
			Logger.debug(this, "Unknown scheme");
			return;
		}
		
		request.uri = intent.getDataString();
		// The whole data string must equal apiUrl, so a URL with any extra path or query is
		// rejected even when its scheme matches.
		if (!RequestManager.apiUrl.equals(request.uri)) {
			Logger.debug(this, "Not an API URL");
			return;
		}
		
		// A missing id extra gives -1, and the long is narrowed to int.
		request.id = (int) intent.getLongExtra("gmid", -1L);
		request.data = intent.getStringExtra("gmaps");
		AppLoop.enqueueRequest(request);
	}

	public boolean isApiUrl(String url) {
		return url != null && url.equals(RequestManager.apiUrl);
	}

	public void postWebView(Context context, int id, String response) {
		Message m = apiHandler.obtainMessage(3467277);
		m.obj = new ContextConfig(context, id, response);
		m.sendToTarget();
	}
}
