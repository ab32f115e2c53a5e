package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import hr.zalritro.arthur.host.ShadowNatives;
import hr.zalritro.arthur.host.ShadowNatives.CloudStatus;
import hr.zalritro.arthur.host.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CloudDriveTest {

    private App app;
    private DriveResourceClient other;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the account picker that login(true) opened, as the user would. */
    private void pick(String account) {
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        // A null account answers the picker as cancelled, with no data.
        Intent result = account == null ? null : new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
        shadowOf(app).receiveResult(picker.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
        idle();
    }

    private File file(String name, String text) throws Exception {
        File f = new File(app.getFilesDir(), name);
        // With null text no file is written, leaving just a path for load to fill.
        if (text != null)
            Files.writeString(f.toPath(), text);
        return f;
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    /** A second device of the same account writes the file with the given last-viewed date. */
    private int writeElsewhere(String key, String text, Date viewed) throws Exception {
        // This searches the app folder for a title equal to the key, using the same account's
        // client.
        Query q = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, key)).build();
        var found = other.queryChildren(other.getAppFolder().getResult(), q).getResult();
        // 0 means no file has that title, e.g. after remove.
        if (found.getCount() == 0)
            return 0;
        DriveFile df = found.get(0).getDriveId().asDriveFile();
        DriveContents c = other.openFile(df, DriveFile.MODE_WRITE_ONLY).getResult();
        c.getOutputStream().write(text.getBytes());
        // A last-viewed date ahead of the local one marks this copy as newer.
        other.commitContents(c, new MetadataChangeSet.Builder().setLastViewedByMeDate(viewed).build()).getResult();
        idle();
        return found.getCount();
    }

    @Test
    public void filesGoUpComeBackChangesAreReportedAndRemoveSignsOut() throws Exception {
        app = Start.launch().get();
        CloudDrive drive = (CloudDrive) Callback.instance().createDriveClient();
        drive.login(true);
        idle();
        pick("ann@example.com");
        // A successful sign-in reports status 0 with an empty name.
        assertEquals(List.of(new CloudStatus(0, "")), ShadowNatives.cloudStatuses);
        other = Drive.getDriveResourceClient(app, GoogleSignIn.getLastSignedInAccount(app));

        drive.store("route", file("route.bin", "route-1").getPath());
        drive.store("prefs", file("prefs.bin", "prefs-1").getPath());
        idle();
        ShadowNatives.cloudStatuses.clear();
        // 5 means the answer follows asynchronously. Each load then reports 5 with its key, or -5
        // for a key that does not exist.
        assertEquals(5, drive.load("route", file("route.out", null).getPath()));
        assertEquals(5, drive.load("prefs", file("prefs.out", null).getPath()));
        drive.load("missing", file("missing.out", null).getPath());
        idle();
        assertEquals("route-1", read(file("route.out", null)));
        assertEquals("prefs-1", read(file("prefs.out", null)));
        // Asynchronous answers come in any order, hence the sort by status.
        assertEquals(List.of(new CloudStatus(-5, "missing"), new CloudStatus(5, "route"), new CloudStatus(5, "prefs")),
                ShadowNatives.cloudStatuses.stream().sorted((a, b) -> a.status() - b.status()).toList());

        ShadowNatives.cloudStatuses.clear();
        // One minute ahead of now.
        Date later = new Date(System.currentTimeMillis() + 60_000);
        writeElsewhere("route", "route-2", later);
        writeElsewhere("route", "route-3", later);
        // Two changes to the same file are reported as a single status 1.
        assertEquals(List.of(new CloudStatus(1, "route")), ShadowNatives.cloudStatuses);

        drive.remove("route");
        idle();
        // Remove deletes the remote file and signs the account out.
        assertEquals(0, writeElsewhere("route", "x", later));
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
    }

    @Test
    public void signInFailuresAndCallsWhileNotConnected() throws Exception {
        ActivityController<App> controller = Start.launch();
        app = controller.get();
        CloudDrive drive = (CloudDrive) Callback.instance().createDriveClient();
        drive.login(false);
        idle();
        // While not connected, load returns 0 instead of 5.
        assertEquals(0, drive.load("route", file("route.out", null).getPath()));
        drive.store("route", file("route.bin", "route-1").getPath());
        drive.remove("route");
        drive.login(true);
        idle();
        pick(null);
        // The silent login, store, remove and cancelled picker together yield only two statuses,
        // both -1.
        assertEquals(List.of(new CloudStatus(-1, ""), new CloudStatus(-1, "")), ShadowNatives.cloudStatuses);

        drive.login(true);
        idle();
        pick("ann@example.com");
        // a second client signs in silently while the app is in the background
        controller.pause();
        CloudDrive second = (CloudDrive) Callback.instance().createDriveClient();
        second.login(false);
        idle();
        assertEquals(new CloudStatus(0, ""), ShadowNatives.cloudStatuses.get(3));
        assertEquals(4, ShadowNatives.cloudStatuses.size());

        // the folder query fails: the load announced as asynchronous still gets its answer
        Files.delete(new File(app.getFilesDir(), "drive-standin/ann@example.com/appfolder").toPath());
        assertEquals(5, second.load("route", file("route.out", null).getPath()));
        idle();
        assertEquals(new CloudStatus(-5, "route"), ShadowNatives.cloudStatuses.get(4));
    }
}
