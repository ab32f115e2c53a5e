package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.telephony.TelephonyManager;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.harman.HarmanCarlink;
import hr.zalritro.arthur.host.Start;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

/** Device identity and phone actions. */
@RunWith(RobolectricTestRunner.class)
public class IdentityAndPhoneTest {

    /** The app as a build with another device order resource ships it. */
    public static class OrderedApp extends AppClass {
        /**
         * Static because Robolectric creates the app; withOrder sets it before Callback is
         * recreated.
         */
        static String order;
        private Resources resources;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The wrapping Resources is built once and reused afterwards.
            if (resources == null)
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        // Only the device order string is replaced; every other resource comes
                        // from the real one.
                        return id == AppResources.deviceOrderKey ? order : super.getString(id);
                    }
                };
            return resources;
        }
    }

    /**
     * Destroyed both before and after each test so no Callback carries over between tests.
     */
    @Before
    @After
    public void clean() {
        Callback.destroy();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowApplication shadowApp() {
        return shadowOf((Application) app());
    }

    /**
     * Callback is recreated so that the new order takes effect.
     */
    private static Callback withOrder(String order) {
        OrderedApp.order = order;
        Callback.destroy();
        Callback.create();
        return Callback.instance();
    }

    private static void setId(String key, String id) {
        // Keys containing a dot are system properties, "imei" is the telephony device id, and
        // anything else is a secure setting.
        if (key.contains("."))
            ShadowSystemProperties.override(key, id);
        else if (key.equals("imei"))
            shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
        else
            Settings.Secure.putString(app().getContentResolver(), key, id);
    }

    @Test
    public void engineReadsDeviceIdentityAfterStart() {
        setId(Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Start.launch();
        Callback cb = Callback.instance();

        // The android id is followed by a dash and ten more characters.
        assertTrue(cb.getDeviceID().matches("a1b2c3d4e5f60718-.{10}"));
        // No telephony id is set in this test, and the IMEI field carries the android id.
        assertEquals("{\"Version\":\"1.0\",\"Model\":\"robolectric robolectric\",\"Build\":\"1\",\"OS\":\"Android 15 (SDK 35)\","
                + "\"IMEI\":\"a1b2c3d4e5f60718\",\"Mail\":\"\"}", cb.getSupportInfo());
        assertEquals("en_US", cb.getLanguageISOCode());
        assertFalse(cb.isTablet());
    }

    @Test
    @Config(application = OrderedApp.class)
    public void deviceOrderDecidesWhichIdIsUsed() {
        shadowApp().grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        setId("imei", "000000000000000");
        Settings.System.putString(app().getContentResolver(), "read_uuid", "buzz-42");
        // an invalid imei and an unknown token are passed over; a buzz id goes out plain
        assertEquals("buzz-42", withOrder("-imei:bogus:+buzz:guid").getDeviceID());

        setId("ro.serialno", "00000000a1");
        setId(Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // The serial is passed over, so the android id is used, here without a suffix.
        assertEquals("a1b2c3d4e5f60718", withOrder("sno2:-guid:imei").getDeviceID());

        setId("ro.serialno", "R58M123");
        // The leading space in the account name is dropped in the Mail field.
        shadowOf(AccountManager.get(app())).addAccount(new Account(" driver@example.com", "com.google"));
        Callback cb = withOrder("bogus:+sno2");
        assertTrue(cb.getDeviceID().matches("R58M123-.{10}"));
        assertTrue(cb.getSupportInfo().contains("\"Mail\":\"driver@example.com\""));

        setId(Settings.Secure.ANDROID_ID, "0000");
        cb = withOrder("mac:guid");
        // Neither token yields an id, so the result is empty.
        assertEquals("", cb.getDeviceID());

        setId("imei", "356938035643809");
        setId("ro.serialno", "");
        // This ril serial value does not appear in the ALL list.
        setId("ril.serialnumber", "02:00:00:00:00:00");
        setId("sys.serialnumber", "SYS7");
        // the test's own car links (under src/test) add their names
        assertEquals("IMEI=356938035643809;build.serial=" + Build.SERIAL + ";sys.serialnumber=SYS7;"
                + TextUtils.join(";", CarLinks.getInstance().getLinkNames()), cb.getSpecificID("ALL"));
        assertEquals("", cb.getSpecificID("mac"));
    }

    @Test
    public void engineStartsDialSmsAndInstall() {
        Start.launch();
        shadowApp().clearNextStartedActivities();
        Callback cb = Callback.instance();

        cb.call("+385911234567");
        Intent dial = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " +385911234567", dial.getAction() + " " + dial.getData().getSchemeSpecificPart());

        // When a default SMS app is set, the intent is aimed at that package.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        cb.sms("On my way", "+3859");
        Intent sms = shadowApp().getNextStartedActivity();
        assertEquals("android.intent.action.SENDTO smsto:+3859 com.example.sms On my way",
                sms.getAction() + " " + sms.getData() + " " + sms.getPackage() + " " + sms.getStringExtra("sms_body"));
        // An empty number switches to a plain ACTION_SEND share.
        cb.sms("Meet at 8", "");
        sms = shadowApp().getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND + " Meet at 8", sms.getAction() + " " + sms.getStringExtra(Intent.EXTRA_TEXT));

        cb.updateApplication("/sdcard/Download/update.apk");
        Intent install = shadowApp().getNextStartedActivity();
        assertEquals("android.intent.action.VIEW file:///sdcard/Download/update.apk application/vnd.android.package-archive",
                install.getAction() + " " + install.getData() + " " + install.getType());
    }

    @Test
    public void smsFallsBackAndCarLinksAnswer() {
        Callback.create();
        Callback cb = Callback.instance();
        // With activity checks on, only intents that something resolves can start, which steers
        // the SMS to the registered smsto: app.
        shadowApp().checkActivities(true);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.messages";
        ri.activityInfo.name = "Compose";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), ri);
        cb.sms("Running late", "+38591");
        Intent sms = shadowApp().getNextStartedActivity();
        assertEquals("smsto: +38591 Running late", sms.getData() + " " + sms.getStringExtra("address") + " " + sms.getStringExtra("sms_body"));

        // the test's own Harman link is on the class path; no Pioneer link is
        assertTrue(cb.featureAvailable("harman") && !cb.featureAvailable("pioneer"));
        assertFalse(cb.featureAvailable("teleport"));

        HarmanCarlink harman = HarmanCarlink.of(HarmanCarlink.class);
        // A ready, connected Harman link takes the call; the finally block restores its static
        // state for other tests.
        harman.ready = true;
        harman.connect(1);
        try {
            cb.call("+38511");
        } finally {
            harman.connect(-1);
            harman.ready = false;
        }
        assertTrue(HarmanCarlink.calls.contains("HarmanCarlink:call +38511"));
        // Because the link handled the call, no dial activity was started.
        assertNull(shadowApp().getNextStartedActivity());
    }
}
