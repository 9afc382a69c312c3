/*
 * Robolectric tests of the core pieces: DeviceInfo's JSON round trip and its defaults,
 * MessageList's refusal of a repeated id, the one-day timestamp, and the store of saved downloads.
 * They also cover DownloadTask's progress, finish and resume against a local server. Each test
 * starts from a reset. The ad helper at the end is also used by the other test classes.
 */
package com.nordato.appkb;

import static org.junit.Assert.*;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.nordato.appkb.download.DownloadListener;
import com.nordato.appkb.download.DownloadTask;
import com.nordato.appkb.util.AppHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Shared state is reset against this test's server before each test.
        TestSupport.reset(context, server);
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    @Test
    public void deviceInfoRoundTripsAndDefaultsMissingProjectAndMode() throws Exception {
        AppHelper.saveCooId(context, "c1");
        DeviceInfo info = new DeviceInfo(context);
        info.advertState = "7,0,3";
        JSONObject json = info.toJson();
        assertEquals("c1", json.getString("o"));
        // The JSON carries the cooId as o, 100008 as s and 1 as v.
        assertEquals(100008, json.getInt("s"));
        assertEquals(1, json.getInt("v"));

        DeviceInfo copy = new DeviceInfo(context);
        copy.fromJson(json);
        // Compares the whole JSON text, so any field lost on the way back fails.
        assertEquals(json.toString(), copy.toJson().toString());

        // With s and v gone, fromJson gives project id 100008 and request mode 0, so only v's
        // fallback differs from what toJson wrote.
        json.remove("s");
        json.remove("v");
        copy.fromJson(json);
        assertEquals(100008, copy.projectId);
        assertEquals(0, copy.requestMode);
    }

    @Test
    public void messageListRejectsASecondAdWithTheSameId() {
        AdBody first = new AdBody();
        first.id = 5;
        AdBody same = new AdBody();
        same.id = 5;
        // A second ad with id 5 is refused, and the first instance stays in place.
        assertTrue(MessageList.getInstance().add(first));
        assertFalse(MessageList.getInstance().add(same));
        assertEquals(1, MessageList.getInstance().size());
        assertSame(first, MessageList.getInstance().get(0));
    }

    @Test
    public void timestampExpiresUntilSavedAndAfterADay() {
        // With no time saved, the timestamp counts as expired.
        assertTrue(AppHelper.isTimestampExpired(context));
        AppHelper.saveCurrentTime(context);
        assertFalse(AppHelper.isTimestampExpired(context));
        // 25 hours is 90,000,000 ms, more than the 86,400,000 ms in a day.
        context.getSharedPreferences("bsettings", 0).edit()
                .putLong("time", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        assertTrue(AppHelper.isTimestampExpired(context));
    }

    @Test
    public void savedDownloadsAreFoundByNameAndUrlUntilRemovedOrCleared() {
        AdBody a = ad(1, "com.a", "http://h/a.apk");
        AdBody b = ad(2, "com.b", "http://h/b.apk");
        AppHelper.saveDownloadApp(context, a);
        AppHelper.saveDownloadApp(context, b);
        // Saving ad a a second time must still leave one record found by name with id 1.
        AppHelper.saveDownloadApp(context, a);
        assertEquals(1, AppHelper.findAppByName(context, "com.a").id);
        assertEquals(2, AppHelper.findAppByUrl(context, "http://h/b.apk").id);
        assertNull(AppHelper.findAppByName(context, "com.c"));

        // Removal is given the record that the lookup returned.
        AppHelper.removeDownloadApp(context, AppHelper.findAppByName(context, "com.a"));
        assertNull(AppHelper.findAppByName(context, "com.a"));
        assertNotNull(AppHelper.findAppByName(context, "com.b"));

        AppHelper.clearDownloadApps(context);
        assertNull(AppHelper.findAppByUrl(context, "http://h/b.apk"));
    }

    @Test
    public void downloadTaskReportsProgressFinishesAndResumesAPartialFile() throws Exception {
        // The bytes cycle through 256 values, so index 256 holds 0 again, and any misplaced chunk
        // shows up in the comparison.
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        server.files.put("f.bin", data);
        File file = new File(context.getFilesDir(), "f.bin");
        List<String> events = new CopyOnWriteArrayList<>();
        DownloadListener listener = new DownloadListener() {
            public void onStatusChanged(DownloadTask task, int status) {
                events.add("status " + status);
            }

            public void onProgress(DownloadTask task, long downloaded) {
                events.add("progress " + downloaded);
            }
        };

        DownloadTask task = new DownloadTask(server.url("f.bin"), file, 0);
        Downloader.start(context, task, listener);
        // The wait ends on status 4, which the test treats as finished; the task's state is then
        // 0.
        TestSupport.await(() -> events.contains("status 4"));
        assertTrue(events.contains("progress 100000"));
        assertEquals(100000, task.getTotal());
        assertEquals(0, task.getState());
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));

        // Cuts the file back to its first 40000 bytes to stand as an interrupted download.
        Files.write(file.toPath(), java.util.Arrays.copyOf(data, 40000));
        events.clear();
        task.resume();
        TestSupport.await(() -> events.contains("status 4"));
        // the transfer went on from the 40000 bytes in the file
        long first = Long.parseLong(events.get(0).substring("progress ".length()));
        // The first report after resuming lies above 40000 and at most 48192, which is 40000 +
        // 8192. The transfer therefore continued from the file's length and did not start over.
        assertTrue(first > 40000 && first <= 48192);
        assertArrayEquals(data, Files.readAllBytes(file.toPath()));
    }

    /**
     * Builds a bare ad with only an id, package and download URL.
     */
    public static AdBody ad(int id, String packageName, String downloadUrl) {
        AdBody body = new AdBody();
        body.id = id;
        body.packageName = packageName;
        body.downloadUrl = downloadUrl;
        return body;
    }
}
