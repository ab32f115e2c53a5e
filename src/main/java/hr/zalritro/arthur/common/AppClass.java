/*
 * Loads the native "Arthur" library when the class loads and keeps the process-wide instance that
 * getInstance returns. initNative first compares the package's last update time with the one saved
 * in version.bin and, when they differ, copies bundled assets into the data directory. It then
 * creates the callback, loop and responder singletons and initializes the native side with the
 * data path, secondary storage, library path and AssetManager. shutdown tears these down in order
 * and kills the process.
 */
package hr.zalritro.arthur.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.services.APIService;
import hr.zalritro.arthur.common.services.NotificationService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;

public class AppClass extends Application {
    static {
        System.loadLibrary("Arthur");
    }

    /**
     * Set in onCreate; null before the Application is created.
     */
    protected static AppClass instance;

    public static AppClass getInstance() {
        return instance;
    }

    /**
     * Held weakly so a destroyed activity is not kept alive; getCurrentActivity returns null once
     * it is collected.
     */
    protected WeakReference<Activity> currentActivity;
    private boolean initialized = false;
    private String dataDir = null;
    private boolean started;
    int activityState = 0;
    private String appGroup = "gm";
    private String appTitle = "";

    /**
     * "" is the asset root; the others are subfolders scanned by refreshAssets.
     */
    private static final String[] assetFolders = new String[] { "", "Maps", "Langs", "Voices" };

    /**
     * A failed open or read logs an error, deletes the incomplete dst and returns false.
     */
    private static boolean copyAsset(AssetManager am, String name, File dst) {
        final int BUF_SIZE = 4096;
        byte [] buffer = new byte [BUF_SIZE];
        int nRead;
        try (InputStream in = am.open(name); FileOutputStream out = new FileOutputStream(dst)) {
            // Copies until read returns 0 or -1; try-with-resources closes both streams on every
            // path.
            while ((nRead = in.read(buffer, 0, buffer.length)) > 0)
                out.write(buffer, 0, nRead);
            out.flush();
            return true;
        } catch (IOException e) {
            Logger.error("asset copy failed");
            dst.delete();
            return false;
        }
    }

    /**
     * Returns "" on API 18 and lower. Index 0 of getExternalFilesDirs, the primary storage, is
     * skipped, as are null entries; the first remaining path that differs from getDataPath is
     * returned, else "".
     */
    private String getSecondaryStorage() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return "";

        File[] dirs = ContextCompat.getExternalFilesDirs(this, null);
        for (int i = 1; i < dirs.length; i++) {
            File f = dirs[i];
            if (f == null)
                continue;
            String name = f.getAbsolutePath();
            if (!name.equals(getDataPath()))
                return name;
        }
        return "";
    }

    /**
     * Rules per asset: Arthur.acp is never copied, and Arthur.ini is copied only when it is
     * missing, so local edits survive. The two .db files are always replaced. Any other file that
     * is already present is deleted and not copied, so it is read from the package. Returns false
     * when a copy failed.
     */
    private boolean refreshAssets() {
        boolean copied = true;
        AssetManager am = getAssets();
        String [] assetList;
        for (String base : assetFolders) {
            try {
                assetList = am.list(base);
            } catch (IOException e) {
                Logger.error("AssetManager.list failed"); continue;
            }
            if (assetList == null)
                continue;
            for (String name : assetList) {
                // dataDir is already set here, because initNative calls hasAssetsChanged, and with
                // it getDataPath, before this method.
                File dst = new File(dataDir + base + "/" + name);
                if (name.equals("Arthur.acp"))
                    continue;
                if (name.equals("Arthur.ini")) {
                    if (dst.exists())
                        continue;
                } else if (name.equals("bundled_content.db") || name.equals("support.db")) {
                    if (dst.exists() && !dst.delete())
                        Logger.error(this, "Cannot delete: " + name);
                } else {
                    if (dst.exists()) {
                        Logger.debug("removing file " + name
                                + " because it is in package");
                        if (!dst.delete())
                            Logger.error("failed to remove file " + name);
                    }
                    continue;
                }
                // With &=, one failed copy keeps the result false, but the remaining assets are
                // still copied.
                copied &= copyAsset(am, name, dst);
            }
        }
        return copied;
    }

    @SuppressLint("NewApi")
    private String getLastUpdateTime() {
        PackageManager pm = getPackageManager();
        try {
            return Long.toString(pm.getPackageInfo(getPackageName(), 0).lastUpdateTime);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /**
     * Writes the update time followed by a newline; readLine in hasAssetsChanged drops the
     * newline, so the two compare equal. IO errors only print a stack trace.
     */
    private void writeVersionFile() {
        try {
            FileOutputStream fos = new FileOutputStream(new File(dataDir + "version.bin"));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
            bw.write(getLastUpdateTime());
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false only when version.bin exists and its first line equals the current update
     * time; a missing or unreadable file counts as changed and forces a refresh.
     */
    private boolean hasAssetsChanged() {
        AppClass app = AppClass.getInstance();
        String assetsDir = app.getDataPath();
        File versionFile = new File(assetsDir + "version.bin");
        if(versionFile.exists()) {
            try {
                String currentVersion = getLastUpdateTime();
                BufferedReader br  = new BufferedReader(new FileReader(versionFile));
                String version = br.readLine();
                br.close();
                if(currentVersion.equals(version)) {
                    return false;
                }
            }
            catch (Exception e) {
                Logger.error("CheckInstallActivity.assetsChanged", e.getMessage());
            }
        }
        return true;
    }

    public Activity getCurrentActivity() {
        return currentActivity != null ? currentActivity.get() : null;
    }

    public boolean isActive() {
        return getCurrentActivity() != null || started;
    }

    public String getAppGroup() {
        return appGroup;
    }

    public String getAppTitle() {
        return appTitle;
    }

    /**
     * Example: with appGroup "gm", a title of "gm" or "" gives false; any other non-empty title
     * gives true.
     */
    public boolean hasTitleOverride() {
        return appTitle.length() > 0 && !appTitle.equals(appGroup);
    }

    /**
     * Computed once and cached. It prefers the external files dir when that exists, else internal
     * storage, and always ends with a slash.
     */
    public String getDataPath() {
        if(dataDir == null) {
            File fd = getExternalFilesDir(null);
            if(fd == null || ! fd.exists()) {
                dataDir = getFilesDir().getAbsolutePath() + "/";
            } else {
                dataDir = fd.getAbsolutePath() + '/';
            }
        }
        return dataDir;
    }

    public boolean initNative() {
        if (initialized)
            return true;
        // The version is stored only after every copy succeeded, so a failed copy is retried on
        // the next start.
        if (hasAssetsChanged() && refreshAssets()) {
            writeVersionFile();
        }
        String lib = getApplicationInfo().nativeLibraryDir + "/libArthur.so";
        // The Java-side singletons exist before Natives.init runs.
        Callback.create();
        AppLoop.getInstance();
        ApiResponder.ensureInstance();
        // A negative result leaves initialized false, so a later call repeats the whole sequence,
        // asset check included.
        initialized = Natives.init(getDataPath(), getSecondaryStorage(), lib, getAssets()) >= 0;
        return initialized;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void shutdown() {
        // Plugins and services stop before the native side exits; killProcess means this call does
        // not return.
        Plugins.getInstance().onAppTerminate(this);
        stopService(new Intent(this, NotificationService.class));
        stopService(new Intent(this, APIService.class));
        Natives.exit();
        Callback.destroy();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public String getLaunchClassName() {
        Intent i = getLaunchIntent();
        // null when the package has no launcher intent or that intent has no component.
        if(i == null || i.getComponent() == null)  return null;
        return  i.getComponent().getClassName();
    }

    public Intent getLaunchIntent() {
        return getPackageManager().getLaunchIntentForPackage(getPackageName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set before plugins run, so they can reach the Application through
        // getInstance.
        instance = this;
        appGroup = getText(AppResources.appGroup).toString();
        appTitle = getText(AppResources.appTitle).toString();
        Plugins.getInstance().onAppCreate(this);

        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks(this));
    }
}
