/*
 * Mirrors local files into a Drive folder, one remote file per key title, for a native layer that
 * receives outcomes through Natives.setCloudStatus. login signs in silently or through a login
 * screen; a successful sign-in builds the Drive clients and runs initialSync, after which
 * connected() reports true. store, load and remove each look the key up with find in mAppFolder,
 * then create, update, download or delete the match, and keep one change listener per key in
 * mRegistrations. All Drive work runs as asynchronous Tasks, so the public methods return before
 * the outcome and the callbacks report results later, tagged with the key.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.ListenerToken;
import com.google.android.gms.drive.events.OnChangeListener;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Hashtable;


@SuppressWarnings("WeakerAccess")
public class CloudDrive {

    /**
     * Status codes shared with the native side through Natives.setCloudStatus and as load's return
     * value; UNDEFINED is reported with an empty key when sign-in fails.
     */
    static final int UNDEFINED = -1;
    static final int ACCOUNT_CONNECTED = 0;
    static final int FILE_CHANGED_REMOTELY = 1;
    /**
     * Download outcomes reported with the key: 5 once the file has been written locally (also
     * load's immediate return value), -5 when the lookup or the download failed or the key has no
     * remote file.
     */
    private static final int FILE_ASYNC_DOWNLOAD = 5;
    private static final int FILE_DOWNLOAD_FAILED = -5;

    /**
     * Kept so signOut can sign out through the same client; signOut acts only when this and the
     * resource client are both set.
     */
    private GoogleSignInClient mGoogleSignInClient;
    DriveClient mDriveClient;
    /**
     * Null at construction and after signOut, set by initDriveClient; connected() tests only this
     * field.
     */
    DriveResourceClient mDriveResourceClient;
    /**
     * Parent for every find query and every new file; signOut resets it to null together with the
     * clients.
     */
    DriveFolder mAppFolder;

    /**
     * Maps a key to its change-listener token and last-viewed date; a key gets at most one entry,
     * and an existing entry only has its date refreshed.
     */
    Hashtable<String, ChangeRegistration> mRegistrations = new Hashtable<>();
    /**
     * Main-thread handler for the sync runnables; stopDriveSync removes every pending callback and
     * message from it.
     */
    final Handler mSyncHandler = new Handler(Looper.getMainLooper());
    final Runnable initialSync = new InitialSyncRunnable(this);
    private OnChangeListener mChangeListener = new DriveChangeListener(this);
    final Runnable driveRequestSync = new DriveRequestSyncRunnable(this);


    /**
     * Requests the file scope and the app-folder scope on top of default sign-in; the silent and
     * the interactive paths both build the client here, so both ask for the same scopes.
     */
    private GoogleSignInClient buildGoogleSignInClient(Context context){
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(Drive.SCOPE_FILE)
                        .requestScopes(Drive.SCOPE_APPFOLDER)
                        .build();
        return GoogleSignIn.getClient(context, signInOptions);
    }

    private boolean connected(){
        return mDriveResourceClient != null;
    }

    /**
     * date is taken once, before the async chain, so the same instant goes into the file's
     * last-viewed metadata and into its change registration.
     */
    private void createFile(final String key, final String fName){
        final Date date = new Date();
        final Task<DriveContents> driveContentsTask = getDriveResourceClient().createContents();
        driveContentsTask.continueWithTask(
                new Continuation<DriveContents, Task<DriveFile>>(){
                    @Override
                    public Task<DriveFile> then(@NonNull Task<DriveContents> task) throws Exception {
                        DriveContents contents = task.getResult();
                        // Writes the whole local file into the new contents before createFile; an
                        // IOException here fails the chain and reaches the failure listener below.
                        uploadData(fName, contents);
                        // The title is the key itself, which find later matches exactly; the file
                        // is pinned and typed as raw bytes.
                        MetadataChangeSet metadata = new MetadataChangeSet.Builder()
                                .setTitle(key)
                                .setLastViewedByMeDate(date)
                                .setPinned(true)
                                .setMimeType("application/octet-stream")
                                .build();
                        return getDriveResourceClient().createFile(mAppFolder, metadata, contents);
                    }
                })
                .addOnSuccessListener(
                        new OnSuccessListener<DriveFile>(){
                    @Override
                        public void onSuccess(final DriveFile file) {
                        Logger.debug(CloudDrive.this, "createFile: file uploaded");
                        // The fetched metadata is not read; registering for changes simply waits
                        // until this metadata request succeeds.
                        mDriveResourceClient.getMetadata(file)
                                .addOnSuccessListener(new OnSuccessListener<Metadata>() {
                                    @Override
                                    public void onSuccess(Metadata metadata){
                                        registerForChanges(key, file, date);
                                    }
                                });
                    }
                })
                .addOnFailureListener(new OnFailureListener(){
                    @Override
                    public void onFailure(@NonNull Exception e){
                        Logger.error(CloudDrive.this, "createFile: unable to create file", e);
                    }
                });
    }

    /**
     * Only the first match is updated when several files share the title, and with none a new file
     * is created. The buffer is released after either branch has taken what it needs from it.
     */
    private void createOrUpdate(final String key, final String fName){
        find(key).addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess(MetadataBuffer metadataBuffer) {
                if (metadataBuffer.getCount() > 0) {
                    Metadata metadata = metadataBuffer.get(0);
                    Logger.debug(CloudDrive.this, "createOrUpdate: file found -> updating");
                    updateFile(key, metadata.getDriveId().asDriveFile(), fName);
                }
                else {
                    Logger.debug(CloudDrive.this, "createOrUpdate: file not found -> creating");
                    createFile(key, fName);
                }
                metadataBuffer.release();
            }
        });
    }

    /**
     * Overwrites fName with the remote file's bytes, then reports FILE_ASYNC_DOWNLOAD or
     * FILE_DOWNLOAD_FAILED with the key so the native side learns the result.
     */
    private void downloadFile(final String key, final Metadata metadata, final String fName) {
        DriveFile file = metadata.getDriveId().asDriveFile();
        final Task<DriveContents> openFileTask = getDriveResourceClient().openFile(file, DriveFile.MODE_READ_ONLY);
        openFileTask.continueWithTask(
                new Continuation<DriveContents, Task<Void>>(){
                    @Override
                    public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                        // Read data from file
                        DriveContents contents = openFileTask.getResult();
                        InputStream inputStream = contents.getInputStream();
                        int read;
                        byte[] buffer = new byte[10240];
                        // Copies in 10240-byte chunks until read returns zero or -1; the local
                        // file is overwritten from the start. A failed copy discards the contents
                        // too.
                        try (OutputStream outputStream = new FileOutputStream(new File(fName))) {
                            while ((read = inputStream.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, read);
                            }
                        } catch (IOException e) {
                            // The contents are discarded before rethrowing so the open read handle
                            // is released; the rethrow fails the task and leads to
                            // FILE_DOWNLOAD_FAILED.
                            getDriveResourceClient().discardContents(contents);
                            throw e;
                        }
                        // discard file from memory
                        return getDriveResourceClient().discardContents(contents);
                    }
        })
        .addOnSuccessListener(
                new OnSuccessListener<Void>(){
                    @Override
                    public void onSuccess(Void aVoid) {
                        Logger.debug(CloudDrive.this, "downloadFile: file downloaded");
                        Natives.setCloudStatus(FILE_ASYNC_DOWNLOAD, key);
                    }
        })
        .addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Logger.error(CloudDrive.this, "downloadFile: unable to download file", e);
                        Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, key);
                    }
                });
    }

    /**
     * Matches on exact title within the app folder; the failure is logged here and callers add
     * their own handling.
     */
    private Task<MetadataBuffer>  find(final String key){
        final Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, key))
                .build();
        return getDriveResourceClient()
                .queryChildren(mAppFolder, query)
                .addOnFailureListener(new OnFailureListener(){
                    @Override
                    public void onFailure(@NonNull Exception e){
                        Logger.error(
                                CloudDrive.this,
                                String.format("find: failed (key = %s)", key),
                                e);
                    }
                });
    }

    private DriveResourceClient getDriveResourceClient() {
        return mDriveResourceClient;
    }

    /**
     * Returns null when no activity is current; otherwise casts it to App, whose startForResult
     * showLogin needs.
     */
    private App getMainActivity(){
        Activity activity = AppClass.getInstance().getCurrentActivity();
        if (activity == null)
            return null;
        return (App) activity;
    }

    /**
     * connected() returns true from here on; initialSync then runs synchronously on the calling
     * thread.
     */
    private void initDriveClient(GoogleSignInAccount account){
        Logger.debug(this, "initDriveClient");
        mDriveClient = Drive.getDriveClient(AppClass.getInstance(), account);
        mDriveResourceClient = Drive.getDriveResourceClient(AppClass.getInstance(), account);
        initialSync.run();
    }

    /**
     * An existing registration only gets lastViewed updated; a new one is stored only when the
     * listener token arrives, so the map is filled after the request completes, not when it is
     * made.
     */
    private void registerForChanges(final String key, DriveFile file, final Date date){
        if (mRegistrations.containsKey(key)) {
            mRegistrations.get(key).lastViewed = date;
        } else {
            mDriveResourceClient.addChangeListener(file, mChangeListener)
                    .addOnSuccessListener(new OnSuccessListener<ListenerToken>() {
                        @Override
                        public void onSuccess(ListenerToken listenerToken) {
                            ChangeRegistration reg = new ChangeRegistration(listenerToken, date);
                            mRegistrations.put(key, reg);
                        }
                    });
        }
    }

    /**
     * remove calls this for a deleted file (null), a failed delete or a missing file; the outcome
     * is only logged, and every case ends signed out.
     */
    private void reportAndSignOut(Exception e){
        if (e == null)
            Logger.debug(this, "remove: file removed");
        else
            Logger.error(this, "remove: file not removed", e);
        signOut();
    }

    /**
     * Needs a current App activity; without one it returns and no status is reported. On the
     * result, success builds the clients and an ApiException reports UNDEFINED.
     */
    private void showLogin() {
        App activity = getMainActivity();
        if (activity == null)
            return;
        mGoogleSignInClient = buildGoogleSignInClient(activity);
        activity.startForResult(
                mGoogleSignInClient.getSignInIntent(),
                new ActivityResultCallback(){
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data){
                        Task <GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        try {
                            GoogleSignInAccount googleSignInAccount = task.getResult(ApiException.class);
                            initDriveClient(googleSignInAccount);
                            Logger.debug(CloudDrive.this, "showLogin: succeeded");
                        } catch (ApiException e){
                            Logger.error(CloudDrive.this, "showLogin: failed", e);
                            Natives.setCloudStatus(UNDEFINED, "");
                        }
                    }
        });
    }

    /**
     * The silent sign-in client is built from the application, so it works with no current
     * activity.
     */
    private void signIn(final boolean showUI){
        // Three outcomes: a cached account tries silent sign-in and falls back to the login screen
        // only if showUI; no cached account with showUI shows the login screen; no cached account
        // without showUI reports UNDEFINED at once.
        final GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(AppClass.getInstance());
        if (lastSignedInAccount != null) {
            Logger.debug(this, "signIn: found last signed in account");
            mGoogleSignInClient = buildGoogleSignInClient(AppClass.getInstance());
            mGoogleSignInClient.silentSignIn().addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
                    @Override
                    public void onSuccess(GoogleSignInAccount googleSignInAccount) {
                        Logger.debug(CloudDrive.this, "signIn: silently signed in");
                        initDriveClient(lastSignedInAccount);
                    }
                })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            if (showUI) {
                                Logger.debug(CloudDrive.this, "signIn: couldn't silently sign in -> showing login popup");
                                showLogin();
                            } else {
                                Logger.error(CloudDrive.this, "signIn: silent sign in failed -> not logged in", e);
                                Natives.setCloudStatus(UNDEFINED, "");
                            }
                        }
                    });
        } else if (!showUI){
            Logger.warn(this, "signIn: silent sign in failed -> not logged in");
            Natives.setCloudStatus(UNDEFINED, "");
        } else
            showLogin();
    }

    /**
     * Does nothing unless connected and a sign-in client exists. Pending sync callbacks are
     * cleared first, then listeners unregistered and the Drive state nulled, so connected() is
     * false before the account itself signs out.
     */
    private void signOut(){
        Logger.debug(this, "signOut");
        if (connected() && mGoogleSignInClient != null){
            stopDriveSync();
            if (mDriveResourceClient != null) {
                for (ChangeRegistration reg : mRegistrations.values())
                    mDriveResourceClient.removeChangeListener(reg.token);
                mRegistrations.clear();
                mDriveResourceClient = null;
                mDriveClient = null;
                mAppFolder = null;
            }
            mGoogleSignInClient.signOut();
            mGoogleSignInClient = null;
        }
    }

    /**
     * Runs the sync runnable at once on the calling thread rather than posting it to mSyncHandler.
     */
    final void startDriveSync(){
        Logger.debug(this, "startDriveSync");
        driveRequestSync.run();
    }

    private void stopDriveSync(){
        Logger.debug(this, "stopDriveSync");
        mSyncHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Replaces the remote contents with the local file and commits with a fresh last-viewed date;
     * the key's registration, if any, gets the same instant before the commit.
     */
    private void updateFile(final String key, DriveFile file, final String fName) {
        final Date date = new Date();
        final Task<DriveContents> openFileTask = getDriveResourceClient().openFile(file, DriveFile.MODE_WRITE_ONLY);
        openFileTask
                .continueWithTask(
                    new Continuation<DriveContents, Task<Void>>(){
                        @Override
                        public Task<Void> then(@NonNull Task<DriveContents> task) throws Exception {
                            DriveContents contents = openFileTask.getResult();
                            uploadData(fName, contents);
                            if (mRegistrations.containsKey(key)) {
                                mRegistrations.get(key).lastViewed = date;
                            }
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setLastViewedByMeDate(date)
                                    .setPinned(true)
                                    .build();
                            return getDriveResourceClient().commitContents(contents, changeSet);
                        }
                    })
                .addOnSuccessListener(
                    new OnSuccessListener<Void>(){
                        @Override
                        public void onSuccess(Void aVoid) {
                            Logger.debug(CloudDrive.this, "updateFile: file updated");
                        }
                    })
                .addOnFailureListener(
                    new OnFailureListener(){
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Logger.error(CloudDrive.this, "updateFile: unable to update file", e);
                        }
                    });
    }

    /**
     * Copies the local file in 10240-byte chunks into the contents' stream; only the input file is
     * closed here, and the later createFile or commitContents call finishes the contents. A
     * missing local file throws FileNotFoundException, which is an IOException.
     */
    private void uploadData(String fName, DriveContents contents) throws IOException{
        OutputStream outputStream = contents.getOutputStream();
        int read;
        byte[] buffer = new byte[10240];
        try (InputStream inputStream = new FileInputStream(new File(fName))) {
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Returns ACCOUNT_CONNECTED (0) without any query when no resource client exists; otherwise
     * returns FILE_ASYNC_DOWNLOAD (5) at once, and the outcome follows through
     * Natives.setCloudStatus: 5 after a successful download, -5 if the lookup fails, finds nothing
     * or the download fails.
     */
    public int load(final String key, final String fName){
        Logger.debug(this, String.format("load (key = %s, localName = %s)", key, fName));
        if (!connected()){
            Logger.info(this, "load: not connected");
            return ACCOUNT_CONNECTED;
        }
        find(key).addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess(MetadataBuffer metadataBuffer) {
            if (metadataBuffer.getCount() == 0) {
                Logger.info(CloudDrive.this, "load: file not found");
                Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, key);
            }
            else {
                Logger.debug(CloudDrive.this, "load: file found -> downloading");
                Metadata metadata = metadataBuffer.get(0);
                downloadFile(key, metadata, fName);
                // Registration uses the remote file's own last-viewed date rather than the current
                // time, and starts alongside the download instead of after it.
                registerForChanges(key, metadata.getDriveId().asDriveFile(), metadata.getLastViewedByMeDate());
            }
            metadataBuffer.release();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Natives.setCloudStatus(FILE_DOWNLOAD_FAILED, key);
            }
        });
        return FILE_ASYNC_DOWNLOAD;
    }

    public void login(boolean showUI){
        Logger.debug(this, String.format("login (showUI = %s)", showUI));
        signIn(showUI);
    }

    /**
     * Drops the key's listener before deleting; once the lookup succeeds, every outcome ends in
     * reportAndSignOut. A failed lookup is only logged by find and leaves the account signed in.
     */
    public void remove(final String key) {
        Logger.debug(this, String.format("remove (key = %s)", key));
        if (!connected()){
            Logger.info(this, "remove: not connected");
            return;
        }
        find(key).addOnSuccessListener(new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess(MetadataBuffer metadataBuffer) {
            if (metadataBuffer.getCount() > 0) {
                Logger.debug(CloudDrive.this, "remove: file found -> removing");
                Metadata metadata = metadataBuffer.get(0);
                if (mRegistrations.containsKey(key)){
                    mDriveResourceClient.removeChangeListener(mRegistrations.get(key).token);
                    mRegistrations.remove(key);
                }
                getDriveResourceClient()
                        .delete(metadata.getDriveId().asDriveResource())
                        .addOnSuccessListener(
                            new OnSuccessListener<Void>(){
                                @Override
                                public void onSuccess(Void aVoid){
                                    reportAndSignOut(null);
                                }
                            })
                        .addOnFailureListener(
                            new OnFailureListener(){
                                @Override
                                public void onFailure(@NonNull Exception e){
                                    reportAndSignOut(e);
                                }
                            });
            } else {
                Logger.info(CloudDrive.this, "remove: file not found");
                reportAndSignOut(new Exception("file not found"));
            }
            metadataBuffer.release();
            }
        });
    }

    /**
     * Does nothing when not connected; otherwise the upload runs asynchronously and reports no
     * status to the native side.
     */
    public void store(String key, String fName){
        Logger.debug(this, String.format("store (key = %s, fName = %s)", key, fName));
        if (!connected()){
            Logger.info(this, "store: not connected");
            return;
        }
        createOrUpdate(key, fName);
    }

}
