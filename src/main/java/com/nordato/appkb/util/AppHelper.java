/*
 * Static helpers shared by the ad code: preference storage, device and manifest lookups, the JSON
 * POST to the ad server, file paths on external storage, the list of downloaded ads, and intents
 * to install, launch or browse. The downloaded ads are one serialized List of AdBody in the app's
 * files. Each public method that touches it is synchronized on the class and does a full read,
 * change and write, so concurrent saves do not lose entries. postJson resolves its path against
 * the manifest's serverUrl, and either blocks for the answer or runs itself again on a new thread.
 */
package com.nordato.appkb.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.nordato.appkb.AdBody;
import com.nordato.appkb.DownloadProgressListener;
import com.nordato.appkb.Downloader;
import com.nordato.appkb.download.DownloadTask;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * SDK工具方法
 *
 */
public class AppHelper {

    /**
     * Preference file that holds the timestamp and the cooId.
     */
    private static final String PREFS = "bsettings";

    /**
     * The downloaded ads, serialized in the app's private files.
     */
    private static final String APPS_FILE = "bapps.dat";

    /**
     * One day, 86,400,000 milliseconds.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    public static int dp2px(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
        // + 0.5 = 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * True when the assets folder "b" holds files.
     */
    public static boolean hasAssets(Context context) {
        try {
            // list gives the names directly inside "b"; a missing folder (empty array) and an
            // IOException both end as false.
            String[] files = context.getAssets().list("b");
            return files != null && files.length > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * True when a day has passed since saveCurrentTime, or it was never called.
     */
    public static boolean isTimestampExpired(Context context) {
        long saved = prefs(context).getLong("time", 0);
        // A stored 0 means the time was never saved. Example: saved at 1,000,000 ms and now
        // 87,400,000 gives a difference of 86,400,000, exactly one day, so the timestamp has
        // expired.
        return saved == 0 || System.currentTimeMillis() - saved >= DAY;
    }

    public static void saveCurrentTime(Context context) {
        // commit writes the preference file synchronously, blocking the calling thread until it is
        // done.
        prefs(context).edit().putLong("time", System.currentTimeMillis()).commit();
    }

    /**
     * Stores the cooId.
     */
    public static void saveCooId(Context context, String cooId) {
        prefs(context).edit().putString("cooId", cooId).commit();
    }

    public static String getCooId(Context context) {
        return prefs(context).getString("cooId", null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * null when the app may not read it.
     */
    public static String resolveSubscriberId(Context context) {
        try {
            TelephonyManager tel = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Without the required permission the call throws SecurityException, which is caught
            // below.
            return tel.getSubscriberId();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isDebuggable(Context context) {
        // Reads the debuggable flag from the app's own manifest.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * The meta-data "projectId", else 100008.
     */
    public static int getProjectId(Context context) {
        Bundle metaData = metaData(context);
        // A missing bundle and a missing key both give 100008.
        return metaData == null ? 100008 : metaData.getInt("projectId", 100008);
    }

    /**
     * The ad server's address, from the meta-data "serverUrl".
     */
    static String getServerUrl(Context context) {
        Bundle metaData = metaData(context);
        // A missing key gives null; postJson then fails while building the URL and returns null.
        return metaData == null ? null : metaData.getString("serverUrl");
    }

    private static Bundle metaData(Context context) {
        try {
            // Only the app's own package is looked up; metaData is null when the manifest declares
            // none.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Posts json to path on the ad server and returns the answer, null when it fails. In the
     * background nothing is returned.
     */
    public static String postJson(final Context context, final String path,
            final JSONObject json, boolean background) {
        // The background branch runs this method again with background false on a new thread and
        // drops its answer. The caller gets null at once, so here null does not mean failure.
        if (background) {
            new Thread() {
                @Override
                public void run() {
                    postJson(context, path, json, false);
                }
            }.start();
            return null;
        }

        HttpURLConnection conn = null;
        try {
            // path is resolved as a relative reference, so the last path segment of serverUrl is
            // replaced unless serverUrl ends with a slash.
            conn = (HttpURLConnection) new URL(new URL(getServerUrl(context)), path)
                    .openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            // The body is the JSON text encoded as UTF-8, matching the declared charset.
            out.write(json.toString().getBytes("UTF-8"));
            out.close();

            // Only 200 counts as success; every other code gives null, other 2xx codes included.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Logger.log(path + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole answer is buffered before decoding, so a multi-byte character split across
            // two reads still decodes whole.
            while ((n = in.read(buffer)) != -1) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toString("UTF-8");
        } catch (Exception e) {
            Logger.log(path + " failed: " + e);
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * download/kbanner/&lt;id&gt;/&lt;name&gt; on external storage.
     */
    public static File getDownloadFile(Context context, String name, int id) {
        // Example: id 7 and name "icon.png.dat" give download/kbanner/7/icon.png.dat under the
        // external storage root.
        return new File(Environment.getExternalStorageDirectory(),
                "download/kbanner/" + id + "/" + name);
    }

    /**
     * Deletes download/kbanner with all it holds.
     */
    public static void clearCache() {
        delete(new File(Environment.getExternalStorageDirectory(), "download/kbanner"));
    }

    /**
     * Depth first: children are deleted before their folder because File.delete removes only empty
     * folders. For a plain file listFiles gives null, and only the file is deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }

    /**
     * Keeps the ad, replacing a saved one with the same id.
     */
    public static synchronized void saveDownloadApp(Context context, AdBody body) {
        // Reading, removing and adding under the class lock keeps each ad id at most once in the
        // list; the new body goes to the end.
        List apps = readDownloadApps(context);
        removeById(apps, body.id);
        apps.add(body);
        writeDownloadApps(context, apps);
    }

    public static synchronized void removeDownloadApp(Context context, AdBody body) {
        List apps = readDownloadApps(context);
        // The file is rewritten only when an entry was removed.
        if (removeById(apps, body.id)) {
            writeDownloadApps(context, apps);
        }
    }

    /**
     * Stops at the first match; since saveDownloadApp keeps ids unique, there is at most one.
     */
    private static boolean removeById(List apps, int id) {
        for (Iterator it = apps.iterator(); it.hasNext(); ) {
            if (((AdBody) it.next()).id == id) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first saved ad with this packageName; the argument must not be null.
     */
    public static synchronized AdBody findAppByName(Context context, String packageName) {
        for (Iterator it = readDownloadApps(context).iterator(); it.hasNext(); ) {
            AdBody body = (AdBody) it.next();
            if (packageName.equals(body.packageName))
                return body;
        }
        return null;
    }

    /**
     * Matches on downloadUrl; url must not be null.
     */
    public static synchronized AdBody findAppByUrl(Context context, String url) {
        for (Iterator it = readDownloadApps(context).iterator(); it.hasNext(); ) {
            AdBody body = (AdBody) it.next();
            if (url.equals(body.downloadUrl))
                return body;
        }
        return null;
    }

    public static synchronized void clearDownloadApps(Context context) {
        new File(context.getFilesDir(), APPS_FILE).delete();
    }

    /**
     * A missing file and an unreadable one both give a new empty list, so a broken file is
     * replaced on the next write.
     */
    private static List readDownloadApps(Context context) {
        File file = new File(context.getFilesDir(), APPS_FILE);
        if (!file.exists())
            return new ArrayList();
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                // AdBody declares no serialVersionUID, so changing its fields can make older files
                // fail to read, and they then count as empty.
                return (List) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.log("read apps failed: " + e);
            return new ArrayList();
        }
    }

    private static void writeDownloadApps(Context context, List apps) {
        try {
            // FileOutputStream truncates the file, so each write replaces the whole list.
            ObjectOutputStream out = new ObjectOutputStream(
                    new FileOutputStream(new File(context.getFilesDir(), APPS_FILE)));
            try {
                out.writeObject(apps);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.log("write apps failed: " + e);
        }
    }

    /**
     * Downloads the ad's APK to &lt;packageName&gt;.apk, with notifications; handler hears of
     * the end.
     */
    public static void startDownload(Context context, AdBody body, Handler handler) {
        // The APK is saved as <packageName>.apk in the ad's folder; the ad and the handler are
        // passed on to DownloadProgressListener.
        DownloadTask task = new DownloadTask(body.downloadUrl,
                getDownloadFile(context, body.packageName + ".apk", body.id), 0);
        Downloader.start(context, task, new DownloadProgressListener(context, body, handler));
    }

    /**
     * Opens the file with the package installer's MIME type; NEW_TASK lets a context that is not
     * an activity start it.
     */
    public static Intent buildInstallIntent(Context context, File file, boolean autoInstall) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Starts the installer only when autoInstall is set.
     */
    public static void installApk(Context context, String path, String packageName,
            boolean autoInstall) {
        if (autoInstall) {
            // When autoInstall is false nothing is started.
            context.startActivity(buildInstallIntent(context, new File(path), autoInstall));
        }
    }

    /**
     * null when the app is not installed or has no launcher.
     */
    public static Intent buildLaunchIntent(Context context, String packageName) {
        if (packageName == null)
            return null;
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static void openApp(Context context, String packageName) {
        Intent intent = buildLaunchIntent(context, packageName);
        if (intent != null) {
            // NEW_TASK is needed when the context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static Intent createWebIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The url with the name as query parameter "name".
     */
    public static String buildPageUrl(String name, String url) {
        // appendQueryParameter encodes the name and adds it after any parameters the url already
        // has.
        return Uri.parse(url).buildUpon().appendQueryParameter("name", name).build().toString();
    }

    /**
     * The host app may declare a subclass of cls in its manifest; that one is started instead.
     */
    public static Class findActivityClass(Context context, Class cls) {
        try {
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            // The first subclass in the returned array wins; cls itself is skipped.
            for (int i = 0; activities != null && i < activities.length; i++) {
                // If a declared activity class cannot be loaded, the exception ends the whole
                // search and cls is returned.
                Class c = Class.forName(activities[i].name);
                if (c != cls && cls.isAssignableFrom(c))
                    return c;
            }
        } catch (Exception e) {
            Logger.log("findActivityClass: " + e);
        }
        return cls;
    }

    /**
     * Saturation 0 gives the gray look of a disabled button.
     */
    public static Drawable grayscale(Drawable drawable, float saturation) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 1 leaves colors as they are; 0 turns them fully gray.
        matrix.setSaturation(saturation);
        // The given drawable itself is changed, and the same object is returned.
        drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
        return drawable;
    }
}
