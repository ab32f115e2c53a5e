/*
 * Serves as a single bridge object, created by create() and passed to Natives.initWrapper, that
 * answers requests for device identity, URL and intent launching, permissions, audio, SMS,
 * analytics and helper-object creation. Construction picks a device identifier by walking a
 * configured order of sources, and may hash a Google account name to append to it. getDeviceID,
 * getSupportInfo and checkAndSaveNewDeviceId all read and rewrite the same cached ID fields, so
 * later results depend on what earlier calls stored. openUrl routes custom schemes to permission
 * checks and requests, and routes everything else to broadcasts or activity starts. destroy()
 * releases the audio and speech resources that clear() knows about, and drops the instance.
 */
package hr.zalritro.arthur.common;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.services.FCMIntentService;
import hr.zalritro.arthur.common.utils.AudioHelper;
import hr.zalritro.arthur.common.utils.AudioThread;
import hr.zalritro.arthur.common.utils.Base64Encoder;
import hr.zalritro.arthur.common.utils.PermissionCallback;
import hr.zalritro.arthur.common.utils.PermissionRequester;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists between create() and destroy(). Every Context it uses comes from
 * AppClass.getInstance(), so the application object must exist before create() runs.
 */
public class Callback {

	/**
	 * Prefixes that openUrl and canOpenUrl strip before acting on the rest of the URL.
	 */
	private static final String PLATFORM_CHECK_SCHEME = "platform-check://";
	private static final String BROADCAST_SCHEME = "broadcast://";
	private static final String PLATFORM_ASK_SCHEME = "platform-ask://";
	/**
	 * Hosts that checkPermissions compares against the first comma-separated argument of a
	 * platform-check URL.
	 */
	private static final String OPEN_LOC_SETTINGS_HOST = "open.loc_settings";
	private static final String OPEN_APP_SETTINGS_HOST = "open.app_settings";
	private static final String CHECK_LOC_SERVICES_HOST = "check.loc_services";

	/**
	 * Set by create(), cleared by destroy(). instance() returns null outside that window.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Callback mInstance;

	/**
	 * Created on first use by defaultPlayTone, then reused. Released in clear().
	 */
	private AudioPlayer mTonePlayer = null;

	/**
	 * Empty means not yet computed. getDeviceID returns it unchanged once it is non-empty.
	 */
	private String mDeviceID = "";
	/**
	 * The trimmed name of the first Google account, or empty when permissions are missing.
	 */
	private String mGoogleID = "";
	/**
	 * Filled only as a side effect of getIMEI when all permissions are held.
	 */
	private String mNetworkOperator = "";
	/**
	 * A 10-character prefix of a Base64 SHA-1 digest. getDeviceID appends it to the zero ID when
	 * it is non-empty.
	 */
	private String mGoogleIDHash = "";

	/**
	 * The first valid value found by getZeroID. checkAndSaveNewDeviceId may replace it with a
	 * stored value.
	 */
	private String mCachedZeroID;
	/**
	 * Names the source that produced the zero ID. Its enabled flag decides whether an account hash
	 * is fetched and appended.
	 */
	AiFlagPair mActiveId = new AiFlagPair(IdentifierType.none, false);
	/**
	 * Remembers which SMS intent variant last started, so later sends try only that variant.
	 */
	private DeviceType mCachedSmsVariant = DeviceType.UNKNOWN;

	/** Convert a color from rgba to argb order.
	 *
	 * Java simply changes type of int, it does not change its bits.
	 *
	 * @param color Color in [rgba] format.
	 * @return Color in [argb] order.
	 */
	public static int from_rgba_int(int color) {
		// Alpha comes from the low byte and red from the high byte. The masks discard sign
		// extension from the arithmetic shift. Example: 0x11223344 gives a=0x44, r=0x11, g=0x22,
		// b=0x33.
		final int a = color & 0xff;
		final int r = (color >> 24) & 0xff;
		final int g = (color >> 16) & 0xff;
		final int b = (color >> 8) & 0xff;

		return Color.argb(a, r, g, b);
	}

	private final PermissionCallback mDefaultPermissionCallback = (permissions, results) -> {
		for (int i = 0; i < permissions.length; ++i) {
			StringBuilder url = new StringBuilder(PLATFORM_ASK_SCHEME);
			url.append(permissions[i]).append(results[i] == PackageManager.PERMISSION_GRANTED ? "?granted" : "?denied");

			// The display is reset before the request is queued, and only for a granted
			// fine-location permission.
			if (results[i] == PackageManager.PERMISSION_GRANTED
					&& permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
				AppLoop.peekInstance().resetDisplay();
			}

			ApiRequest req = new ApiRequest();
			req.uri = url.toString();
			AppLoop.enqueueRequest(req);
		}
	};

	/**
	 * Returns true as soon as the request is sent, before any answer arrives, and returns false
	 * only for a null or empty array.
	 */
	private boolean askPermissions(String[] permissions) {
		if (permissions != null && permissions.length != 0) {
			PermissionRequester.requestBroadcast(theApp(), permissions, mDefaultPermissionCallback);

			// Each permission is marked as asked whatever the user answers, so canAskPermission
			// reports false for it from then on.
			SharedPreferences.Editor editor = theApp().getSharedPreferences("app", Context.MODE_PRIVATE).edit();
			for(String s : permissions) {
                editor.putBoolean(s, true);
            }
			editor.apply();
			return true;
		}
		return false;
	}

	/**
	 * True until askPermissions has recorded this permission in the "app" preferences.
	 */
	private boolean canAskPermission(String permission) {
		return !theApp().getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean(permission, false);
	}

	/**
	 * The argument is a comma-separated list. The first item may be one of the special hosts;
	 * otherwise every item is treated as a permission name.
	 */
	private boolean checkPermissions(String arg, String requestId) {
		if (arg == null || arg.length() == 0)
			return false;

		String[] parts = arg.split(",");
		String permission = parts[0];

		switch (permission) {
			// Opens this package's details page in system settings. The result is the return value
			// of startActivityOrSendBroadcast.
			case OPEN_APP_SETTINGS_HOST: {
				// gotoSettings
				Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				settingsIntent.setData(Uri.fromParts("package", theApp().getPackageName(), null));
				return startActivityOrSendBroadcast(settingsIntent, requestId);
			}
			case OPEN_LOC_SETTINGS_HOST:
				// "open.loc_settings,direct" skips the settings screen. It returns false unless
				// fine location is already granted, and otherwise returns whatever retryStart
				// gives.
				if (parts.length > 1 && parts[1].equals("direct")) {
					if (!PermissionRequester.isGranted(theApp(), Manifest.permission.ACCESS_FINE_LOCATION)){
						return false;
					}
					// direct  -- allow location
					return hr.zalritro.arthur.common.gps.ActivityResultHandler.retryStart();
				} else {
					// gotoLGPS
					return startActivityOrSendBroadcast(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestId);
				}
			// True when the plugin reports location services, or when GPS is enabled in system
			// settings.
			case CHECK_LOC_SERVICES_HOST: {
				return Plugins.getInstance().hasLocationServices() || isGpsLocationEnabled(theApp());
			}
		}

		// Example: "android.permission.CAMERA,android.permission.RECORD_AUDIO" is true only when
		// both are granted.
		return PermissionRequester.allGranted(theApp(), arg.split(","));
	}

	/**
	 * TTS is killed only on Lollipop and up, the same versions for which createTTSPlayer builds
	 * one.
	 */
	private void clear() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ArthurTTS.killEngine(theApp());

		Natives.clearWrapper();

		if (mTonePlayer != null) {
			mTonePlayer.release();
		}

		AudioThread.release();
	}

	// --------------- creators / destroyers -----------

	public static void create() {
		// Calling create() again keeps the existing instance and does not recompute IDs.
		if (mInstance != null)
			return;

		mInstance = new Callback();
	}

	/**
	 * After destroy(), a later create() builds a fresh instance and runs the ID lookup again.
	 */
	public static void destroy() {
		if (mInstance != null) {
			mInstance.clear();
			mInstance = null;
		}
	}

	public static Callback instance() {
		return mInstance;
	}

	// ----------- variable init -------------

	private final AudioManager mAudioManager = (AudioManager) theApp().getSystemService(Context.AUDIO_SERVICE);

	/**
	 * getZeroID must run first because it sets mActiveId, which decides whether the account lookup
	 * runs. The ID fields are filled before Natives.initWrapper receives this object.
	 */
	private Callback() {
		mCachedZeroID = getZeroID();

		if (mActiveId.enabled) {
			obtainGoogleAccount();
		}

		Natives.initWrapper(this);
		HttpCallback.initializeNatives();
	}

	// ------------ Helper methods ---------------------------------------------------

	@SuppressLint("PrivateApi")
	private String getSystemProperty(String name) {
		// Reads a hidden platform class through reflection. The receiver passed to invoke is
		// ignored for a static method. Any failure gives "".
		try {
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method getMethod = systemPropertiesClass.getMethod("get", String.class);
			if (getMethod != null)
				return (String) getMethod.invoke(systemPropertiesClass, name);

		} catch (Exception ignored) {
		}
		return "";
	}

	@SuppressLint("HardwareIds")
	private String getDeviceGUID() {
		// Settings.Secure.getString can return null. Callers pass the result through isValidID,
		// which rejects null.
		return Settings.Secure.getString(theApp().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	@SuppressLint("HardwareIds")
	private String getGingerbreadSerial() {
		// Warns on O and later but still tries. The static SERIAL field is read by reflection, and
		// any exception gives "".
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger.warn(this, "Build.SERIAL may not be valid ID for SDK versions 26 and up");
		}

		try {
			Class<?> classSystemBuild = Class.forName("android.os.Build");
			Field serial = classSystemBuild.getField("SERIAL");
			if (serial != null)
				return (String) serial.get(classSystemBuild);
		} catch (Exception ignored) {
		}
		return "";
	}

	@SuppressLint("HardwareIds")
	private String getMACAddress() {
		// Logs an error on M and later but continues with the lookup.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Logger.error(this, "MAC address is not valid ID for SDK versions 23 and up");
		}

		WifiManager wifiMan = (WifiManager) theApp().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (wifiMan != null) {
			// When Wi-Fi is off, it is switched on and polled every 10 ms until enabled or until
			// about 500 ms have passed.
			boolean wasEnabled = wifiMan.isWifiEnabled();
			if (!wasEnabled) {
				wifiMan.setWifiEnabled(true);

				long t = SystemClock.uptimeMillis();
				while (true) {
					if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED)
						break;
					SystemClock.sleep(10);
					if (SystemClock.uptimeMillis() <= t + 500)
						continue;
					break;
				}
			}

			// The connection info is read before Wi-Fi is switched back off, so the original state
			// is restored only after the read.
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			if (!wasEnabled) {
				wifiMan.setWifiEnabled(false);
			}
			if (wifiInfo != null) {
				return wifiInfo.getMacAddress();
			}
		}
		return "";
	}

	/**
	 * Rejects null, empty, any value starting with eight zeros, the exact value "0000", and
	 * "02:00:00:00:00:00".
	 */
	private boolean isValidID(String id) {
		return !(id == null || id.length() <= 0 || id.startsWith("00000000")
				|| id.equals("0000") || id.equals("02:00:00:00:00:00"));
	}

	// --------------------- Google account fetcher -------------------------------------

	private String makeAccountHash(String acct) {
		// The digest uses the platform default charset. A 20-byte SHA-1 digest, Base64 encoded, is
		// cut to its first 10 characters, and an empty input still yields a 10-character hash. A
		// missing algorithm gives "".
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
			acct = Base64Encoder.encode(messageDigest.digest(acct.getBytes())).substring(0,10);
		} catch (NoSuchAlgorithmException e) {
			Logger.error(this, "obtainGoogleAccount", e);
			acct = "";
		}
		return acct;
	}

	private String getBuzzUUID()
	{
		String result;
		try {
			// Reads the system setting "read_uuid". An exception, null or empty value all give "".
			result = Settings.System.getString(theApp().getContentResolver(), "read_uuid");
		} catch (Exception e) {
			result = null;
		}
		if(result == null || result.length() == 0)
			result = "";

		return result;
	}

	private void obtainGoogleAccount() {
		// Without all permissions, the Build.SERIAL value is hashed instead and mGoogleID is
		// cleared. With them, the first "com.google" account name is used.
		String acct;
		if (!PermissionRequester.hasAllPermissions(theApp())) {
			acct = getGingerbreadSerial();
			mGoogleID = "";
		} else {
			AccountManager accountManager = AccountManager.get(theApp());
			// These early returns, and the one for zero accounts, leave mGoogleIDHash unchanged.
			if (accountManager == null) return;

			try {
				Account[] googleAccounts = accountManager.getAccountsByType("com.google");
				if (googleAccounts.length == 0) return;

				String userId = googleAccounts[0].name;
				acct = mGoogleID = userId.trim();
			} catch (SecurityException se) {
				// On a SecurityException the hash is still computed, over the empty string.
				acct = "";
				Logger.error(this, "obtainGoogleAccount - no READ_ACCOUNT permission", se);
			}
		}

		mGoogleIDHash = makeAccountHash(acct);
	}

	// --------------------- Various helpers --------------------------------------------

	public static boolean isGpsLocationEnabled(Context context) {
		// On KitKat and up, a missing setting leaves mode 0, which counts as off. Only
		// high-accuracy and sensors-only modes return true, so battery-saving mode returns false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode = 0;

			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
			return locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || locationMode == Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
		} else {
			// Before KitKat, the allowed-providers list must contain "gps".
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			return !TextUtils.isEmpty(locationProviders) && locationProviders.contains("gps");
		}
	}

	// --------------------- IMEI helper -------------------------------

	private String getIMEI() {
		// Without all permissions it returns ANDROID_ID instead, and mNetworkOperator is not
		// updated.
		if (!PermissionRequester.hasAllPermissions(theApp())) {
			return getDeviceGUID();
		}

		TelephonyManager tm = (TelephonyManager) theApp().getSystemService(Context.TELEPHONY_SERVICE);

		if (tm != null) {
			mNetworkOperator = tm.getNetworkOperator();
			if (mNetworkOperator == null) mNetworkOperator = "";

			String imei = tm.getDeviceId();
			if (imei == null) imei = "";

			return imei;
		}

		return "";
	}

	// ------------------ Zero Android ID getter -------------------------------------

	@SuppressLint("HardwareIds")
	private String getZeroID() {
		// A valid plugin ID wins outright and is marked not enabled, so no account hash is
		// appended to it.
		String plugId = Plugins.getInstance().getDeviceId();
		if (isValidID(plugId)) {
			mActiveId = new AiFlagPair(IdentifierType.plugin, false);
			return plugId;
		}

		List<AiFlagPair> list = parseDeviceOrder();

		for (AiFlagPair aiFlagPair : list) {
			String dId;

			// mActiveId is set before each attempt, so on success it names the source that
			// produced the returned value.
			mActiveId = aiFlagPair;

			switch (aiFlagPair.type) {
				case imei:
					dId = getIMEI();
					if (isValidID(dId)) return dId;
					break;
				case mac:
					dId = getMACAddress();
					if (isValidID(dId)) return dId;
					break;
				case buzz:
					dId = getBuzzUUID();
					if (isValidID(dId)) return dId;
					break;
				case sno2:
					dId = getSystemProperty("ro.serialno");
					if (isValidID(dId)) return dId;
					break;
				case guid:
					dId = getDeviceGUID();
					if (isValidID(dId)) return dId;
					break;
				case ginger:
					dId = getGingerbreadSerial();
					if (isValidID(dId)) return dId;
					break;
			}
		}

		// When no source gives a valid ID, the result is "" with source none, not enabled.
		mActiveId = new AiFlagPair(IdentifierType.none, false);

		return "";
	}

	/**
	 * The resource holds colon-separated tokens. "-name" adds a disabled entry, while "+name" or a
	 * bare "name" adds an enabled one. Example: "imei:-mac:+guid" gives (imei,true), (mac,false),
	 * (guid,true).
	 */
	private List<AiFlagPair> parseDeviceOrder() {
		StringTokenizer tzr = new StringTokenizer(theApp().getString(AppResources.deviceOrderKey), ":");
		ArrayList<AiFlagPair> list = new ArrayList<>();

		while (tzr.hasMoreElements())
		{
			// StringTokenizer never returns empty tokens, so charAt(0) always has a character.
			String token = tzr.nextToken();

			try {
				if (token.charAt(0) == '-') {
					list.add(new AiFlagPair(IdentifierType.valueOf(token.substring(1)), false));
				} else {
					boolean en = token.charAt(0) != '+';
					IdentifierType type = IdentifierType.valueOf(en ? token : token.substring(1));
					list.add(new AiFlagPair(type, true));
				}
			} catch (IllegalArgumentException ex) {
				// An unknown name is logged and skipped, and the remaining tokens are still
				// parsed.
				Logger.error(this, "Invalid device ID token: " + token);
			}
		}

		return list;
	}

	// ------------------ Callback mapping ----------------------

	public String getLanguageISOCode() {
		// Locale.toString uses an underscore, as in "en_US".
		return Locale.getDefault().toString();
	}

	public String getSupportInfo() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("Version", App.getVersionName(theApp()));
			jo.put("Model", Build.MANUFACTURER + " " + Build.MODEL);
			// Keeps only the last digit of the version code. Example: 1234 gives "4".
			jo.put("Build", String.valueOf(Long.parseLong(App.getVersionCode(theApp())) % 10));
			jo.put("OS", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
			// The cached zero ID goes under "IMEI" whichever source produced it.
			jo.put("IMEI", mCachedZeroID);
			jo.put("Mail", getGoogleID());
		} catch (JSONException ignored) {
			// This hand-built fallback carries only model and OS.
			return "{\"Model\":\"" + Build.MANUFACTURER + " " + Build.MODEL + "\""
					+",\"Android\":\"" + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\"" + "}";
		}

		return jo.toString();
	}

	public int voiceCmdDelay() {
		// Returns the plugin's getPosition value unchanged.
		return Plugins.getInstance().getPosition();
	}

	public void gotoSleep() {
		// gotoSleep and wakeUp send the same local action; the boolean extra is true for sleep and
		// false for wake.
		Intent intent = new Intent(App.SLEEP_ACTION).putExtra("extra", true);
		LocalBroadcastManager.getInstance(theApp()).sendBroadcast(intent);
	}

	public void wakeUp() {
		Intent intent = new Intent(App.SLEEP_ACTION).putExtra("extra", false);
		LocalBroadcastManager.getInstance(theApp()).sendBroadcast(intent);
	}

	public void apiResponse(int tag, String response) {
		// Logs the full response data before passing it to the app-side responder. apiNotification
		// goes to the web-view side instead.
		Logger.info("API response tag = " + tag + " data = " + response);

		ApiResponder.getInstance().postApp(theApp(), tag, response);
	}

	public void apiNotification(int tag, String data) {
		ApiResponder.getInstance().postWebView(theApp(), tag, data);
	}

	public void analyticsInit(String trackingId, String appName, boolean dryRun) {
		AppAnalyticsCreator.getInstance().addAnalytics(trackingId, theApp(), appName, dryRun);
	}

	public void analyticsScreen(String screenName) {
		AppAnalyticsCreator.getInstance().trackScreen(screenName);
	}

	public void analyticsEvent(String category, String action, String label) {
		AppAnalyticsCreator.getInstance().trackEvent(category, action, label);
	}

	public void analyticsItemEvent(String invoiceId, String productCode, String productName, String currency,
								   double priceCurrency, String brand) {
		// The arguments are reordered for trackTransaction: brand moves to second place, and price
		// comes before currency.
		AppAnalyticsCreator.getInstance().trackTransaction(invoiceId, brand, productCode, productName,
				priceCurrency, currency);
	}

	public void analyticsCampaign(String campaignName) {
		// A campaign is recorded as an event with category "campaign" and an empty label.
		AppAnalyticsCreator.getInstance().trackEvent("campaign", campaignName, "");
	}

	public void analyticsDimension(int index, String dimensionValue) {
		AppAnalyticsCreator.getInstance().setCustomDimension(index, dimensionValue);
	}

	public void call(String numberInE164Format) {
		// Uses the car link when it is ready. Otherwise ACTION_DIAL opens the dialer with the
		// number filled in, without placing the call.
		if (CarLinks.getInstance().isCurrentReady()) {
			CarLinks.getInstance().call(numberInE164Format);
		}
		else {
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.fromParts("tel", numberInE164Format, null));
			// NEW_TASK is needed because the activity is started from the application context.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			theApp().startActivity(intent);
		}
	}

	/**
	 * Width is measured in inches and must be at least 3, and the diagonal must exceed 6. Example:
	 * 1200x1920 px at ydpi 240 gives a 5-inch width and a diagonal of about 2264/240 = 9.43
	 * inches, so true.
	 */
	public boolean isTablet() {
		WindowManager windowManager = (WindowManager) theApp().getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null) return false;

		Display display = windowManager.getDefaultDisplay();
		if (display == null) return false;

		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);

		double yDpi;
		// A ydpi outside 60..600 is replaced by densityDpi.
		if (metrics.ydpi < 60 || metrics.ydpi > 600) {
			yDpi = metrics.densityDpi;
		} else {
			yDpi = metrics.ydpi;
		}
		double xInches = metrics.widthPixels / yDpi;
		if (xInches < 3.0) {
			return false;
		}

		double diag = Math.sqrt(metrics.widthPixels * metrics.widthPixels + metrics.heightPixels * metrics.heightPixels);
		return diag / yDpi > 6.0;
	}

	public boolean isOnBluetooth() {
		// Reports only whether A2DP audio output is active.
		return mAudioManager.isBluetoothA2dpOn();
	}

	/**
	 * A plugin value other than -1 takes priority. Otherwise integer division gives a percentage.
	 * Example: current 7 of max 15 gives 700/15 = 46.
	 */
	public int getVolume() {
		int volume = Plugins.getInstance().getVolume();
		if (volume != -1)
			return volume;
		else {
			int audioStream = Plugins.getInstance().getAudioStream();
			int max = mAudioManager.getStreamMaxVolume(audioStream);
			int current = mAudioManager.getStreamVolume(audioStream);

			return 100 * current / max;
		}
	}

	/**
	 * The inverse of getVolume, also truncated. Example: 46 with max 15 gives 690/100 = 6, so a
	 * round trip can lose a step. Flag 0 shows no volume UI.
	 */
	public void setVolume(int volume) {
		int audioStream = Plugins.getInstance().getAudioStream();
		int max = mAudioManager.getStreamMaxVolume(audioStream);
		mAudioManager.setStreamVolume(audioStream,  max * volume / 100, 0);
	}

	public void startMessagingRegistration() {
		FCMIntentService.registerToMessaging(theApp());
	}

	public void defaultPlayTone(byte[] data) {
		// The player is created once and reused for every later tone.
		if (mTonePlayer == null) {
			mTonePlayer = new AudioPlayer(theApp());
		}

		mTonePlayer.play(data);
	}

	public boolean openUrl(String scheme, String requestId) {
		if (scheme == null || scheme.length() == 0) {
			return false;
		}

		try {
			if (scheme.startsWith(PLATFORM_CHECK_SCHEME)) {
				String arguments = scheme.substring(PLATFORM_CHECK_SCHEME.length());
				return checkPermissions(arguments, requestId);
			}

			if (scheme.startsWith(PLATFORM_ASK_SCHEME)) {
				String arguments = scheme.substring(PLATFORM_ASK_SCHEME.length());
				String[] permissions = arguments.split(",");
				return askPermissions(permissions);
			}

			boolean isBroadcast = false;

			if (scheme.startsWith(BROADCAST_SCHEME)) {
				scheme = scheme.substring(BROADCAST_SCHEME.length());
				isBroadcast = true;
			}

			Intent intent = null;

			if (scheme.startsWith("intent:")) {
				// Array extras are removed first so parseUri sees a plain intent URI. They are
				// re-added below from the unmodified scheme.
				String intentUri = scheme.replaceAll("A[Si]\\..+?=.+?;", "");
				intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);

				// Clearing the action leaves this intent resolved by its explicit component alone.
				if (isFacebookIntent(intent)) {
					intent.setAction(null);
				}

				// array extras are passed as "A<type>.<key>=<json array>;"
				Pattern p = Pattern.compile("A([Si])\\.(.+?)=(.+?);");
				// Example: "AS.names=%5B%22a%22%2C%22b%22%5D;" decodes to ["a","b"] and becomes
				// the string-list extra "names".
				Matcher matcher = p.matcher(scheme);

				while (matcher.find()) {
					String t = matcher.group(1);
					String k = matcher.group(2);
					String v = matcher.group(3);

					v = Uri.decode(v);
					JSONArray ar = new JSONArray(v);
					ArrayList parsed = new ArrayList<>();
					for (int i = 0; i < ar.length(); ++i) {
						parsed.add(ar.get(i));
					}

					// "S" adds a string list and "i" adds an integer list. Any other type letter
					// cannot match the pattern.
					if (t.matches("S")) {
						intent.putStringArrayListExtra(k, parsed);
					} else if (t.matches("i")) {
						intent.putIntegerArrayListExtra(k, parsed);
					}
				}
			}

			// Every URL that is not an intent URL becomes an ACTION_VIEW intent.
			if (intent == null) {
				if (scheme.startsWith("mailto:")) {
					// An escaped backslash-n in a mailto URL becomes an encoded newline. Example:
					// "mailto:?body=a%5Cnb" becomes "mailto:?body=a%0Ab".
					scheme = scheme.replace("%5C" + "n", "%0A");
				}

				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}

			// Uses the global sendBroadcast, not the local one, and returns true without checking
			// for receivers.
			if (isBroadcast) {
				theApp().sendBroadcast(intent);
				return true;
			}

			return startActivityOrSendBroadcast(intent, requestId);

		} catch (Exception e) {
			Logger.error(e.getMessage(), e);
		}

		return false;
	}

	private boolean isFacebookIntent(Intent intent) {
		// True only for an explicit component whose class name contains "ProxyAuth".
		return intent.getComponent() != null && intent.getComponent().getClassName().contains("ProxyAuth");
	}

	/**
	 * A "chooser_title" extra turns the intent into a chooser. Otherwise the default handler is
	 * resolved and the intent is pinned to its package and class. Any missing piece returns the
	 * intent unchanged.
	 */
	private Intent prepareStartActivity(Context ctx, Intent intent) {
		String chooserTitle = intent.getStringExtra("chooser_title");
		if (chooserTitle != null) {
			return Intent.createChooser(intent, chooserTitle);
		}

		ResolveInfo choice = ctx.getPackageManager().resolveActivity(intent, 0);
		if (choice == null || choice.activityInfo == null || choice.activityInfo.applicationInfo == null) {
			return intent;
		}
		final String activityClass = choice.activityInfo.name;
		final String packageName = choice.activityInfo.applicationInfo.packageName;
		if (activityClass == null || activityClass.isEmpty() ||
			packageName == null) {
			return intent;
		}
		if (packageName.isEmpty()) {
			return intent;
		}
		Logger.debug("prepareStartActivity: packageName = " + packageName
				+ ", name = " + activityClass);
		intent.setClassName(packageName, activityClass);
		return intent;
	}

	/**
	 * Prefers the current activity. Falling back to the application context needs NEW_TASK, and
	 * setFlags replaces any flags already set.
	 */
	private boolean startActivityOrSendBroadcast(Intent intent, String requestId) {
		Context context = AppClass.getInstance().getCurrentActivity();
		if (context == null){
			context = theApp();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		// Without a request ID the activity starts here. With one, the intent and an
		// IntentJsResponder wrapping that ID are handed off through a local GOTO_URL_ACTION
		// broadcast instead. Both paths return true.
		if (requestId == null || requestId.length() == 0) {
			context.startActivity(prepareStartActivity(context, intent));
		} else {
			LocalBroadcastManager.getInstance(theApp())
				.sendBroadcast(new Intent(App.GOTO_URL_ACTION)
					.putExtra("intent", intent)
					.putExtra("requestCode", new IntentJsResponder(requestId)));
		}
		return true;
	}

	/**
	 * Platform-check and broadcast URLs always count as openable.
	 */
	public boolean canOpenUrl(String scheme) {
		if (scheme == null || scheme.length() == 0) {
			return false;
		}

		try {
			if (scheme.startsWith(PLATFORM_CHECK_SCHEME)) {
				return true;
			} else if (scheme.startsWith(BROADCAST_SCHEME)) {
				return true;
			} else if (scheme.startsWith(PLATFORM_ASK_SCHEME)) {
				String arguments = scheme.substring(PLATFORM_ASK_SCHEME.length());
				String[] permissions = arguments.split(",");

				// True only when at least one permission is ungranted and none of the ungranted
				// ones has been asked before. If all are already granted it returns false.
				boolean toAskPerms = false;

				for (String permission : permissions) {
					if (PermissionRequester.isGranted(theApp(), permission)) {
						continue;
					}
					if (!canAskPermission(permission)){
						return false;
					}
					toAskPerms = true;
				}
				return toAskPerms;
			}

			// Array extras are stripped so that parseUri accepts the URI. The answer is whether
			// any activity resolves the intent.
			if (scheme.startsWith("intent:")) {
				scheme = scheme.replaceAll("A[Si]\\..+?=.+?;", "");
				Intent intent = Intent.parseUri(scheme, Intent.URI_INTENT_SCHEME);
				return theApp().getPackageManager().resolveActivity(intent, 0) != null;
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				return theApp().getPackageManager().resolveActivity(intent, 0) != null;
			}
		} catch (Exception e) {
			Logger.error(e.getLocalizedMessage());
			return false;
		}
	}

	public boolean featureAvailable(String key) {
		// The car-link keys map to fixed index numbers passed to wasCreated, with two keys sharing
		// index 1. Unknown keys return false.
		switch (key) {
			case "speech_recognition":
				return hasSpeechRecognition();
			case "google_analytics":
				return AppAnalyticsCreator.getInstance().hasProvider("google");
			case "facebook_analytics":
				return AppAnalyticsCreator.getInstance().hasProvider("facebook");
			case "sconnect":
			case "harman":
				return CarLinks.getInstance().wasCreated(1);
			case "mirrorlink":
				return CarLinks.getInstance().wasCreated(3);
			case "weblink":
				return CarLinks.getInstance().wasCreated(2);
			case "bosch":
				return CarLinks.getInstance().wasCreated(0);
			case "pioneer":
				return CarLinks.getInstance().wasCreated(4);
			default:
				return false;
		}
	}

	private boolean hasSpeechRecognition() {
		return ArthurSpeechRecognition.isSpeechAvailable(theApp());
	}

	/**
	 * Until a non-empty ID is cached, each call recomputes the zero ID, which also resets
	 * mActiveId.
	 */
	public String getDeviceID() {
		if (mDeviceID.length() > 0) return mDeviceID;

		mCachedZeroID = getZeroID();
		mDeviceID = mCachedZeroID;

		// && binds tighter than ||. The plain zero ID is returned for a valid buzz source or for
		// any disabled source, which includes a plugin ID or none.
		if (mActiveId.type == IdentifierType.buzz && isValidID(mCachedZeroID) || !mActiveId.enabled) {
			return mCachedZeroID;
		}

		if (mGoogleIDHash.length() == 0) {
			obtainGoogleAccount();
		}

		// May replace the zero ID and the hash with stored values before they are combined.
		checkAndSaveNewDeviceId();

		// Example: zero ID "abc123" and hash "Q1w2E3r4T5" give "abc123-Q1w2E3r4T5".
		mDeviceID = mGoogleIDHash.length() > 0 ? mCachedZeroID + "-" + mGoogleIDHash : mCachedZeroID;

		return mDeviceID;
	}

	/**
	 * Stays "" until getIMEI has run with all permissions held.
	 */
	public String getNetworkOperator() {
		return mNetworkOperator;
	}

	public String getGoogleID() {
		return mGoogleID;
	}

	/**
	 * Returns "" for an unknown type and for any result that fails isValidID.
	 */
	@SuppressLint("HardwareIds")
	public String getSpecificID(String type) {
		String s = "";
		switch (type)
		{
			// Joins each valid labelled ID and every car-link name with ";". Example:
			// "IMEI=123;ro.serialno=XYZ". An empty list joins to "" and is rejected.
			case "ALL":
				ArrayList<String> all = new ArrayList<>();
				final String imei = getIMEI();
				if (isValidID(imei)) {
					all.add("IMEI=" + imei);
				}
				String serial = getGingerbreadSerial();
				if (isValidID(serial)) {
					all.add("build.serial=" + serial);
				}
				serial = getSystemProperty("ro.serialno");
				if (isValidID(serial)) {
					all.add("ro.serialno=" + serial);
				}
				serial = getSystemProperty("ril.serialnumber");
				if (isValidID(serial)) {
					all.add("ril.serialnumber=" + serial);
				}
				serial = getSystemProperty("sys.serialnumber");
				if (isValidID(serial)) {
					all.add("sys.serialnumber=" + serial);
				}

				all.addAll(CarLinks.getInstance().getLinkNames());

				s = TextUtils.join(";", all);
				break;
			case "device_id_plain":
				// Falls back to the build serial only when the plugin gives null, then to
				// ro.serialno if that serial is invalid.
				s = Plugins.getInstance().getDeviceId();
				if (s == null) {
					s = getGingerbreadSerial();
					if (!isValidID(s)) {
						s = getSystemProperty("ro.serialno");
					}
				}
				break;
			case "factory_imei":
				// Calling getZeroID here also overwrites mActiveId.
				s = getZeroID();
				break;
			case "buzz_uuid":
				s = getBuzzUUID();
				break;
			case "device_guid":
				s = getDeviceGUID();
				break;
			case "mac":
				s = getMACAddress();
				break;
		}
		return isValidID(s) ? s : "";
	}

	@SuppressLint("NewApi")
	private boolean trySendSmsKitkat(String sms, String phone) {
		if (mCachedSmsVariant != DeviceType.UNKNOWN && mCachedSmsVariant != DeviceType.NEXUS) {
			return false;
		}

		String packageName = Telephony.Sms.getDefaultSmsPackage(theApp());
		Intent sendIntent = new Intent(phone.length() > 0 ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(phone.length() > 0 ? "sms_body" : Intent.EXTRA_TEXT, sms);

		if (phone.length() > 0) {
			sendIntent.putExtra("address", phone);
			sendIntent.setData(Uri.parse("smsto:" + phone));
		}
		// The intent is restricted to the default SMS app when one is reported.
		if (packageName != null) {
			sendIntent.setPackage(packageName);
		}

		try {
			theApp().startActivity(sendIntent);
			// A successful start makes later sends use only this variant.
			mCachedSmsVariant = DeviceType.NEXUS;
			return true;
		} catch (Exception e){
			Logger.error(e.getLocalizedMessage());
		}

		return false;
	}

	@SuppressLint("NewApi")
	private void trySendSmsFallbackKitkat(String sms, String phone) {
		if (mCachedSmsVariant != DeviceType.UNKNOWN && mCachedSmsVariant != DeviceType.OTHERS) {
			return;
		}

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sendIntent.putExtra("sms_body", sms);
		if (phone.length() > 0) sendIntent.putExtra("address", phone);

		try{
			theApp().startActivity(sendIntent);
			mCachedSmsVariant = DeviceType.OTHERS;
		} catch (Exception e){
			Logger.error(e.getLocalizedMessage());
		}
	}

	public void sms(String body, String recipient) {
		// Before KitKat it opens the MMS/SMS view directly. Later versions try the primary
		// variant, then the fallback.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.putExtra("sms_body", body);
			if (recipient.length() > 0) sendIntent.putExtra("address", recipient);
			sendIntent.setType("vnd.android-dir/mms-sms");

			try {
				theApp().startActivity(sendIntent);
			} catch (Exception e) {
				Logger.error(e.getLocalizedMessage());
			}
			return;
		}

		if (!trySendSmsKitkat(body, recipient)) {
			trySendSmsFallbackKitkat(body, recipient);
		}
	}

	public void tonePlay(String id, byte[] data) {
		// The plugin gets the sound first, and a false result plays it through the shared tone
		// player.
		if (!Plugins.getInstance().loadSound(id, data)) {
			defaultPlayTone(data);
		}
	}

	/**
	 * Opens the file as a package archive through ACTION_VIEW, which asks the system installer to
	 * handle it.
	 */
	public void updateApplication(String newApkPath) {
        File file = new File(newApkPath);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        theApp().startActivity(intent);
	}

	// --------- helper ---------

	private Context theApp() {
		return AppClass.getInstance();
	}

	/**
	 * Computes ANDROID_ID and a hash of the build serial. If the stored pair matches both, the
	 * stored values replace the cached zero ID and hash. This can swap an account-name hash for
	 * the serial hash.
	 */
	private void checkAndSaveNewDeviceId() {
		String guid = getDeviceGUID();
		String ghash = makeAccountHash(getGingerbreadSerial());

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance());
		if (sp.contains("device_id")) {
			String zid = sp.getString("device_id", "");
			String accountHash = sp.getString("account_hash", "");
			if (zid.equals(guid) && accountHash.equals(ghash)) {
				mCachedZeroID = zid;
				mGoogleIDHash = accountHash;
				return;
			}
		}

		// A new pair is stored only when the zero ID came out equal to ANDROID_ID.
		if (mCachedZeroID.equals(guid)) {
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("device_id", guid);
			editor.putString("account_hash", ghash);
			editor.apply();
		}
    }

	// ---------- Multimedia content creation ----------

	public Object audioCreate(int bitsPerSample, int sampleRate, int channelsCount) {
		// Returned as Object. The other audio methods cast it back, do nothing on null, and would
		// throw ClassCastException on any other type.
		return new AudioTrackPlayer(mAudioManager, bitsPerSample, sampleRate, channelsCount);
	}

	public int audioGetBufferSize(int bitsPerSample, int sampleRate, int channelsCount) {
		return AudioHelper.getBufferSize(bitsPerSample, sampleRate, channelsCount);
	}

	public void audioPlay(Object audioTrack) {
		if (audioTrack == null)
			return;

		((AudioTrackPlayer) audioTrack).start();
	}

	public void audioWrite(Object audioTrack, byte[] data) {
		AudioTrackPlayer instance = (AudioTrackPlayer) audioTrack;
		if (instance == null) {
			return;
		}
		instance.write(data);
	}

	public void audioFlush(Object audioTrack) {
		AudioTrackPlayer instance = (AudioTrackPlayer) audioTrack;
		if (instance == null) return;
		instance.flush();
	}

	public void audioRelease(Object audioTrack) {
		if (audioTrack == null)
			return;

		((AudioTrackPlayer) audioTrack).release();
	}

	public void audioStop(Object audioTrack) {
		AudioTrackPlayer instance = (AudioTrackPlayer) audioTrack;
		if (instance == null)
			return;
		instance.stop();
	}

	public Object createDriveClient() {
		// Returns null unless Play services report SUCCESS, so callers must handle null.
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppClass.getInstance()) == ConnectionResult.SUCCESS){
			return new CloudDrive();
		} else {
			return null;
		}
	}

	/**
	 * The long handle passes unchanged into each created view or popup.
	 */
	public Object createMediaView(long cppInstance) {
		return new ArthurMediaView(cppInstance);
	}

	public Object createWebView(long cppInstance) {
		return new ArthurWebView(cppInstance);
	}

	public Object createNativePopup(long cppInstance) {
		return new NativePopup(cppInstance);
	}

	public Object createSpeechRecognition() {
		// Returns null when speech recognition is unavailable. createTTSPlayer likewise returns
		// null below Lollipop.
		if (!hasSpeechRecognition()) return null;

		return new ArthurSpeechRecognition(theApp());
	}

	public Object createTTSPlayer() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return null;
		}

		return new ArthurTTS(theApp());
	}

	public Object createTextInput(long cppInstance, float density) {
		return new TextInputCallback(cppInstance, density);
	}

	public Object createContactsCollector() {
		// A new collector is built on each call, using the application context.
		return new ArthurContacts(theApp());
	}
}
