package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.content.pm.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;

import hr.zalritro.arthur.common.utils.PermissionRequester;
import hr.zalritro.arthur.host.Start;

import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.*;

/** Contacts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /** The contacts store with its postal address and phone rows. */
    public static class ContactsStore extends ContentProvider {
        /**
         * These lists are static because Robolectric builds the provider itself, so tests can only
         * reach its rows through class state; setUp clears them.
         */
        static final List<Object[]> postals = new ArrayList<>(), phones = new ArrayList<>();
        /**
         * Every cursor handed out is kept so a test can check that the collector closed all of
         * them.
         */
        static final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any URI other than the postal one gets the phone columns, so this one provider
            // answers both queries the collector makes.
            boolean postal = uri.equals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI);
            // Rows must follow these column orders: postal() fills id, name, type, full address,
            // street, neighbourhood, city, an empty region, postcode, country and account type.
            MatrixCursor c = new MatrixCursor(postal ? new String[]{"contact_id", "display_name", "data2", "data1",
                    "data4", "data6", "data7", "data8", "data9", "data10", "account_type_and_data_set"}
                    : new String[]{"contact_id", "data2", "data1", "data4"});
            for (Object[] row : postal ? postals : phones)
                c.addRow(row);
            given.add(c);
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final PausedExecutorService executor = new PausedExecutorService();

    private static void postal(long id, String name, int type, String city, String account) {
        // The region column is always empty, which is why addr_state comes back blank in the
        // expected strings.
        ContactsStore.postals.add(new Object[]{id, name, type, "Ilica 1, " + city, "Ilica 1", "Centar", city, "", "10000", "Croatia", account});
    }

    @Before
    public void setUp() {
        // Callback outlives a single test, so it is destroyed before the test to drop any
        // collector left from an earlier one.
        Callback.destroy();
        ContactsStore.postals.clear();
        ContactsStore.phones.clear();
        ContactsStore.given.clear();
        // Registered under the contacts authority so the collector's resolver queries land in
        // ContactsStore.
        Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
        // AsyncTasks go to a paused executor, so the collection runs only when the test calls
        // runAll and status can be checked before that.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        postal(1, "Ana", 1, "Zagreb", null);
        postal(1, "Ana", 2, "Split", null);
        // home, mobile, another home and a work phone; the mobile one wins the home slot
        ContactsStore.phones.add(new Object[]{1L, 1, "01 234", "+3851234"});
        ContactsStore.phones.add(new Object[]{1L, 2, "091 555", "+38591555"});
        ContactsStore.phones.add(new Object[]{1L, 1, "01 999", "+3851999"});
        // The work phone pairs with the work address: "Ana #contact-work" gets +38521777.
        ContactsStore.phones.add(new Object[]{1L, 3, "021 777", "+38521777"});
    }

    @After
    public void tearDown() {
        Callback.destroy();
    }

    private Map<String, String> collected(ArthurContacts contacts) throws Exception {
        // Results arrive through the main looper, so it is drained before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // A TreeMap sorts by name, so the toString comparison does not depend on collection order.
        Map<String, String> byName = new TreeMap<>();
        for (Object o : contacts.getContacts()) {
            JSONObject e = new JSONObject((String) o);
            byName.put(e.getString("name"), String.join("|", e.getString("address"), e.getString("addr_street"),
                    e.getString("addr_neighborhood"), e.getString("addr_city"), e.getString("addr_state"),
                    e.getString("addr_postcode"), e.getString("addr_country"), e.getString("phone")));
        }
        return byName;
    }

    @Test
    public void engineCollectsContactsAfterTheUserAllows() throws Exception {
        App app = Start.launch().get();
        ArthurContacts contacts = (ArthurContacts) Callback.instance().createContactsCollector();
        contacts.collect();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(app).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        app.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Status 0 while the collection is queued but has not run.
        assertEquals(0, contacts.status());

        executor.runAll();
        assertEquals(Set.of("Ana", "Ana #contact-work"), collected(contacts).keySet());
        assertEquals(1, contacts.status());
        // One postal query and one phone query, and both cursors must be closed afterwards.
        assertEquals(2, ContactsStore.given.size());
        assertTrue(ContactsStore.given.stream().allMatch(Cursor::isClosed));
    }

    @Test
    public void refusalIsForbiddenAndSkypeAndOtherAddressesAreDropped() throws Exception {
        postal(2, "Bob", 1, "Rijeka", null);
        // A Skype-synced row removes Bob from the results entirely, including his plain row with
        // the same address.
        postal(2, "Bob", 1, "Rijeka", "com.skype.contacts.sync");
        // An address of type 3 is not collected, so Cara is absent.
        postal(3, "Cara", 3, "Zadar", null);
        // Dan has no phone row, so his phone field ends up empty.
        postal(4, "Dan", 1, "Pula", null);
        ContactsStore.phones.add(new Object[]{2L, 2, "092", "+38592"});
        Callback.create();
        ArthurContacts contacts = (ArthurContacts) Callback.instance().createContactsCollector();
        // The request key arrives by broadcast; a one-element array lets the anonymous receiver
        // write it.
        int[] key = new int[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                key[0] = intent.getIntExtra("callback_key", 0);
            }
        }, new IntentFilter(App.REQUEST_PERMISSION_ACTION));
        contacts.collect();
        shadowOf(Looper.getMainLooper()).idle();
        // the user refuses, and App hands the answer on
        PermissionRequester.onResult(key[0], new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        // Status 2 marks a refused permission.
        assertEquals(2, contacts.status());

        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        contacts.collect();
        contacts.collect();
        // Two collect calls after the grant queue only one task.
        assertEquals(1, executor.runAll());
        assertEquals("{Ana=Ilica 1, Zagreb|Ilica 1|Centar|Zagreb||10000|Croatia|+38591555, "
                + "Ana #contact-work=Ilica 1, Split|Ilica 1|Centar|Split||10000|Croatia|+38521777, "
                + "Dan=Ilica 1, Pula|Ilica 1|Centar|Pula||10000|Croatia|}", collected(contacts).toString());
    }
}
