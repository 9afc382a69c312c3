/*
 * Robolectric tests of APK downloads and what follows them. AppHelper.startDownload fetches from a
 * local server and posts notifications. On success it sends a message to the handler and may open
 * the installer. A failed download's notification title depends on whether a network is active.
 * Package-added broadcasts report installs according to the ad's mode. Connectivity changes resume
 * stopped tasks ten seconds later, and only those started on the current network type. network()
 * sets the active network through the ConnectivityManager shadow.
 */
package com.nordato.appkb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.nordato.appkb.download.DownloadInitializer;
import com.nordato.appkb.download.DownloadTask;
import com.nordato.appkb.util.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private LocalServer server;
    private final List<Message> handled = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Keeps a copy because the looper recycles the original message once handleMessage
            // returns.
            handled.add(Message.obtain(msg));
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        TestSupport.reset(context, server);
        // app.apk is 30000 zero bytes, and Wi-Fi is active unless a test changes it.
        server.files.put("app.apk", new byte[30000]);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    /** A network of the type, with the type name the system gives it; -1 for none. */
    private void network(int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        // Sets the type name by reflection. The tasks record this name, as the MOBILE check on a
        // task shows.
        ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(type < 0 ? null : info);
    }

    private Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private AdBody ad(int id, String file) {
        AdBody ad = CoreTest.ad(id, "com.x" + id, server.url(file));
        ad.text = "App " + id;
        return ad;
    }

    @Test
    public void anApkDownloadsWithNotificationsAndGoesToTheHandlerAndInstaller() throws Exception {
        AdBody ad = ad(21, "app.apk");
        // With autoInstall, the installer opens at once. Ad 22, which doesn't set it, starts
        // nothing.
        ad.autoInstall = true;
        AppHelper.startDownload(context, ad, handler);
        TestSupport.await(() -> !handled.isEmpty());

        // The APK is saved under its package name plus .apk, in ad 21's download area.
        File apk = AppHelper.getDownloadFile(context, "com.x21.apk", 21);
        assertEquals(30000, apk.length());
        // Success arrives as what 3, with the ad itself as obj.
        assertEquals(3, handled.get(0).what);
        assertSame(ad, handled.get(0).obj);
        // Each notification's id is the ad's id.
        Notification done = notification(21);
        assertEquals("下载完成", shadowOf(done).getContentTitle());
        assertEquals("App 21", shadowOf(done).getContentText());
        // The completion notification opens the installer on the saved file.
        Intent installer = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", shadowOf(context).getNextStartedActivity().getType());

        AppHelper.startDownload(context, ad(22, "app.apk"), handler);
        TestSupport.await(() -> handled.size() == 2);
        assertNull(shadowOf(context).getNextStartedActivity());

        // a 30 MB APK, 25 MB in
        DownloadTask big = new DownloadTask(server.url("big.apk"), apk, 0);
        // Progress is set directly, so no transfer is needed.
        ReflectionHelpers.setField(big, "downloaded", 25000000);
        ReflectionHelpers.setField(big, "total", 30000000);
        new DownloadProgressListener(context, ad(25, "big.apk"), handler).onProgress(big, 25000000);
        // 25000000 of 30000000 is 83.3 percent, shown as 83.
        assertEquals(83, notification(25).extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void aFailedDownloadSaysStoppedOrPausedByNetwork() throws Exception {
        // missing.apk isn't served, so the download fails. With Wi-Fi active it gets one title;
        // with no network (next) it gets the other.
        AppHelper.startDownload(context, ad(23, "missing.apk"), handler);
        TestSupport.await(() -> notification(23) != null);
        assertEquals("网络异常，下载终止", shadowOf(notification(23)).getContentTitle());

        network(-1);
        AppHelper.startDownload(context, ad(24, "missing.apk"), handler);
        TestSupport.await(() -> notification(24) != null);
        assertEquals("网络异常，下载暂停", shadowOf(notification(24)).getContentTitle());
        // A failed download sends nothing to the handler.
        assertTrue(handled.isEmpty());
    }

    /** As the system does: Robolectric's manifest receivers keep the actions but not the data scheme. */
    private void packageAdded(String packageName) {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName));
        // Delivers the broadcast directly to every receiver registered for its action.
        for (android.content.BroadcastReceiver receiver : shadowOf(context).getReceiversForIntent(added)) {
            receiver.onReceive(context, added);
        }
    }

    /**
     * Saves the ad with the given mode and creates an empty APK, then announces the install. It
     * expects the install notification, the deleted APK and the removed saved record.
     */
    private void installed(AdBody ad, int mode) throws Exception {
        ad.mode = mode;
        AppHelper.saveDownloadApp(context, ad);
        File apk = AppHelper.getDownloadFile(context, ad.packageName + ".apk", ad.id);
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        packageAdded(ad.packageName);
        TestSupport.await(() -> notification(ad.id) != null);
        assertEquals("安装完成", shadowOf(notification(ad.id)).getContentTitle());
        assertFalse(apk.exists());
        assertNull(AppHelper.findAppByName(context, ad.packageName));
    }

    @Test
    public void anInstalledAdIsReportedByItsModeAndItsNotificationOpensTheApp() throws Exception {
        AdBody listed = ad(31, "app.apk");
        // A listed ad leaves MessageList once installed.
        MessageList.getInstance().add(listed);
        // A launchable install makes the notification open its main activity. Ad 32 has none, so
        // its intent has no component.
        ComponentName main = TestSupport.install(context, "com.x31");
        installed(listed, 1);
        assertEquals(0, MessageList.getInstance().size());
        assertEquals(main, shadowOf(notification(31).contentIntent).getSavedIntent().getComponent());

        installed(ad(32, "app.apk"), 1);
        assertNull(shadowOf(notification(32).contentIntent).getSavedIntent().getComponent());
        installed(ad(33, "app.apk"), 2);
        // Each ad is reported once, differently: listed ad 31 in mode 1 with state 4, unlisted ad
        // 32 in mode 1 with code 4, and ad 33 in mode 2 with action 3. There are three posts in
        // all.
        TestSupport.await(() -> server.count("report", "\"id\":31", "\"state\":4") == 1
                && server.count("report", "\"id\":32", "\"code\":4") == 1
                && server.count("report", "\"id\":33", "\"action\":3") == 1);
        assertEquals(3, server.posts.size());

        // A package no saved ad names sends no report.
        packageAdded("com.other");
        TestSupport.await(() -> true);
        assertEquals(3, server.posts.size());
    }

    @Test
    public void aNetworkChangeResumesStoppedTasksTenSecondsLaterByTheirNetwork() throws Exception {
        // The first connectivity broadcast makes the DownloadInitializer exist after ten seconds.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.await(() -> true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNotNull(DownloadInitializer.getInstance());

        List<Integer> done = new CopyOnWriteArrayList<>();
        com.nordato.appkb.download.DownloadListener listener = new com.nordato.appkb.download.DownloadListener() {
            public void onStatusChanged(DownloadTask task, int status) {
                done.add(status);
            }

            public void onProgress(DownloadTask task, long downloaded) {
            }
        };
        // late.apk isn't served yet, so both tasks fail. The first was started on Wi-Fi and the
        // second on mobile, and each keeps that network type.
        DownloadTask onWifi = new DownloadTask(server.url("late.apk"), new File(context.getFilesDir(), "w"), 0);
        Downloader.start(context, onWifi, listener);
        network(ConnectivityManager.TYPE_MOBILE);
        DownloadTask onMobile = new DownloadTask(server.url("late.apk"), new File(context.getFilesDir(), "m"), 0);
        Downloader.start(context, onMobile, listener);
        TestSupport.await(() -> done.size() == 2);
        // A failed task is left in state 3.
        assertEquals(3, onWifi.getState());
        assertEquals("MOBILE", onMobile.getNetworkType());

        // Now served. A broadcast while on mobile does nothing for 9 seconds. At 10 seconds, only
        // the mobile task resumes and finishes, while the Wi-Fi task stays stopped.
        server.files.put("late.apk", new byte[100]);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(3, onMobile.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.await(() -> onMobile.getState() == 0);
        assertEquals(3, onWifi.getState());

        // Back on Wi-Fi, the Wi-Fi task resumes and saves all 100 bytes.
        network(ConnectivityManager.TYPE_WIFI);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestSupport.await(() -> onWifi.getState() == 0);
        assertEquals(100, new File(context.getFilesDir(), "w").length());
    }
}
