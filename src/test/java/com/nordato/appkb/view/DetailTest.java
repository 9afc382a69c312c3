/*
 * Drives ADActivity under Robolectric against a LocalServer. Before each test, setUp resets
 * singletons, serves a screenshot and a three-byte APK, and queues ads 11, 12 and 13 in
 * MessageList; each test then opens the activity with ad 11 as an intent extra. Most tests read
 * the SoftwareDetailView of the AdBannerView dialog and click its tagged buttons, grids and
 * galleries. They check toasts, started intents, files on disk and the report POSTs the server
 * logged, matched by id, adId 511, code or action fragments.
 */
package com.nordato.appkb.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.nordato.appkb.ADActivity;
import com.nordato.appkb.AdBody;
import com.nordato.appkb.ExampleHost;
import com.nordato.appkb.LocalServer;
import com.nordato.appkb.MessageList;
import com.nordato.appkb.TestSupport;
import com.nordato.appkb.util.AppHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private LocalServer server;
    private AdBody ad;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        TestSupport.reset(RuntimeEnvironment.getApplication(), server);
        // Mounted external storage lets the download write its file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.files.put("shot.png", TestSupport.asset(RuntimeEnvironment.getApplication(), "b/a4.png"));
        server.files.put("app.apk", new byte[] {1, 2, 3});
        // Ad 11 lists three screenshots; the middle URL has no file, so the server answers it with
        // 404.
        ad = body(11, "\"showDialog\":true,\"adType\":1,\"adId\":511,\"packageName\":\"com.x\","
                + "\"category\":\"Game\",\"version\":\"1.0\",\"size\":1572864,\"time\":\"2026-12-01\","
                + "\"language\":\"English\",\"description\":\"Intro text\",\"url\":\"http://page/11\","
                + "\"downloadUrl\":\"" + server.url("app.apk") + "\",\"images\":[\"" + server.url("shot.png")
                + "\",\"" + server.url("none.png") + "\",\"" + server.url("shot.png") + "\"]");
        // With ad 11 open, the tests expect its related grid to list 12 and 13 from this list.
        MessageList.getInstance().add(ad);
        MessageList.getInstance().add(body(12, ""));
        MessageList.getInstance().add(body(13, ""));
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    private AdBody body(int id, String extra) throws Exception {
        AdBody body = new AdBody();
        // Every ad gets iconUrl appended, so extra is followed by a comma only when it is
        // non-empty.
        body.fromJson(new JSONObject(TestSupport.ad(id, 0, extra + (extra.isEmpty() ? "" : ",")
                + "\"iconUrl\":\"" + server.url("icon.png") + "\"")));
        return body;
    }

    /**
     * key names the extra that carries the ad; most tests use message.
     */
    private ActivityController<ADActivity> start(String key, AdBody body) {
        return Robolectric.buildActivity(ADActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ADActivity.class).putExtra(key, body)).setup();
    }

    private AdBannerView dialog() {
        return (AdBannerView) ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutDialogTheDownloadStartsAndTheActivityFinishes() throws Exception {
        // With showDialog false, the activity starts the download and is already finishing when
        // setup returns.
        ad.showDialog = false;
        assertTrue(start("message", ad).get().isFinishing());
        TestSupport.await(() -> AppHelper.findAppByName(RuntimeEnvironment.getApplication(), "com.x") != null);
        // The saved file holds the three bytes served for app.apk; the reports then carry code 2
        // for id 11 and code 3 for adId 511, once each.
        assertEquals(3, AppHelper.getDownloadFile(RuntimeEnvironment.getApplication(), "com.x.apk", 11).length());
        TestSupport.await(() -> server.count("report", "\"id\":11", "\"code\":2") == 1
                && server.count("report", "\"id\":511", "\"code\":3") == 1);

        // An ad passed under the key other also makes the activity finish at once.
        assertTrue(start("other", ad).get().isFinishing());
    }

    @Test
    public void theDialogShowsTheAdWithItsImagesAndTheBannerComesBackAfterwards() throws Exception {
        BNormalView banner = TestSupport.banner(RuntimeEnvironment.getApplication());
        banner.setVisibility(View.VISIBLE);
        // A showing banner is hidden while the detail dialog is up and made visible again after
        // the activity is destroyed.
        banner.isShow = true;
        ActivityController<ADActivity> controller = start("message", ad);
        assertEquals(View.GONE, banner.getVisibility());

        SoftwareDetailView layout = dialog().layout;
        assertTrue(dialog().isShowing());
        String shown = ExampleHost.describe(layout);
        // The size 1572864 shows as 1.5M, since 1572864 / 1048576 = 1.5.
        for (String text : new String[] {"Title 11", "Sub 11", "App 11", "类型：Game", "版本：1.0", "大小：1.5M",
                "时间：2026-12-01", "语言：English", "Intro text", "免费下载"}) {
            assertTrue(text, shown.contains(text));
        }
        assertEquals(3, layout.screenshotGallery.getCount());
        // Waits for the 24x14 icon and for the third screenshot, 40 high; the 404 screenshot in
        // the middle holds a bitmap 200 high instead.
        TestSupport.await(() -> ExampleHost.describe(layout).contains("[image 24x14]")
                && ((Bitmap) layout.screenshotGallery.getItemAtPosition(2)).getHeight() == 40);
        assertEquals(40, ((Bitmap) layout.fullscreenGallery.getItemAtPosition(0)).getHeight());
        assertEquals(200, ((Bitmap) layout.screenshotGallery.getItemAtPosition(1)).getHeight());
        // Ad 11 is left out of its own related grid, leaving 12 and 13.
        assertEquals(2, layout.relatedGrid.getAdapter().getCount());

        controller.destroy();
        TestSupport.await(() -> banner.getVisibility() == View.VISIBLE);
    }

    @Test
    public void buttonsThankOpenThePageAndDownloadOnce() throws Exception {
        Activity activity = start("message", ad).get();
        SoftwareDetailView layout = dialog().layout;
        // Tag 4 shows a toast that names App 11.
        layout.findViewWithTag(4).performClick();
        assertEquals("感谢您对App 11的支持！", ShadowToast.getTextOfLatestToast());

        layout.findViewWithTag(2).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Tag 2 opens the ad's page with the name added as a query parameter, URL-encoded so the
        // space becomes %20.
        assertEquals("http://page/11?name=App%2011", page.getDataString());

        // Clicking tag 1 twice finishes the activity and closes the dialog, yet only one download
        // report with code 2 reaches the server.
        layout.findViewWithTag(1).performClick();
        layout.findViewWithTag(1).performClick();
        assertTrue(activity.isFinishing());
        assertFalse(dialog().isShowing());
        TestSupport.await(() -> server.count("report", "\"id\":511", "\"code\":3") == 1);
        assertEquals(1, server.count("report", "\"id\":511", "\"code\":2"));
    }

    @Test
    public void anInstalledActionAdOpensTheAppInsteadOfDownloading() throws Exception {
        TestSupport.install(RuntimeEnvironment.getApplication(), "com.x");
        // With com.x installed and adType 2, tag 1 becomes a launch button: it starts the app,
        // keeps the activity open and reports action 1 without downloading.
        ad.adType = 2;
        Activity activity = start("message", ad).get();
        SoftwareDetailView layout = dialog().layout;
        assertTrue(ExampleHost.describe(layout).contains("启动"));

        layout.findViewWithTag(1).performClick();
        assertEquals("com.x", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertFalse(activity.isFinishing());
        TestSupport.await(() -> server.count("report", "\"id\":511", "\"action\":1") == 1);
        assertFalse(AppHelper.getDownloadFile(activity, "com.x.apk", 11).exists());
    }

    @Test
    public void theRelatedGridFetchesIconsOpensAnAppAndAsksForMore() throws Exception {
        start("message", ad);
        SoftwareDetailView layout = dialog().layout;
        MyGridView grid = layout.relatedGrid;
        // Position 0 holds ad 12, the first queued ad other than 11.
        assertEquals(12, ((AdBody) grid.getItemAtPosition(0)).id);
        java.util.Map items = new java.util.HashMap();
        items.put(0, body(99, ""));
        // A separate adapter over a single ad 99 whose icon has not been fetched yet.
        ListAdapter adapter = new MsgAdapter(layout.context, items);
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes[0]++;
            }
        });
        // Before the icon arrives the cell shows a 48x48 image; after the adapter signals a
        // change, getView shows the fetched 24x14 icon.
        assertEquals("[image 48x48] \"App 99\" \"\" ", ExampleHost.describe(adapter.getView(0, null, grid)));
        TestSupport.await(() -> changes[0] > 0);
        assertEquals("[image 24x14] \"App 99\" \"\" ", ExampleHost.describe(adapter.getView(0, null, grid)));

        // Clicking position 1, ad 13, opens a new dialog for it without the related-downloads
        // heading.
        grid.performItemClick(null, 1, 1);
        SoftwareDetailView extra = dialog().layout;
        assertTrue(ExampleHost.describe(extra).contains("Title 13"));
        assertFalse(ExampleHost.describe(extra).contains("下载此软件的用户还下载了"));

        // The next ads reply holds ad 14; clicking more hides the grid while loading, then shows
        // it with four items and the new ad at position 3.
        server.ads = "{\"list\":[" + TestSupport.ad(14, 0, "\"summary\":\"new\"") + "]}";
        ImageButton more = findMore(layout);
        more.performClick();
        assertEquals(View.GONE, grid.getVisibility());
        TestSupport.await(() -> grid.getVisibility() == View.VISIBLE);
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("new", ((AdBody) grid.getItemAtPosition(3)).summary);
    }

    /**
     * Depth-first search that returns the first ImageButton in child order; the test relies on
     * that being the more button.
     */
    private static ImageButton findMore(View view) {
        if (view instanceof ImageButton) {
            return (ImageButton) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ImageButton found = findMore(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void screenshotsOpenFullScreenAndTheIntroToggles() throws Exception {
        start("message", ad);
        SoftwareDetailView layout = dialog().layout;
        // The screenshot gallery starts on the middle item. Picking item 2 opens the full-screen
        // gallery on that item, and clicking there closes it and moves the small gallery to 2.
        assertEquals(1, layout.screenshotGallery.getSelectedItemPosition());
        layout.screenshotGallery.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, layout.fullscreenGallery.getVisibility());
        assertEquals(2, layout.fullscreenGallery.getSelectedItemPosition());
        layout.fullscreenGallery.performItemClick(null, 2, 2);
        assertEquals(View.GONE, layout.fullscreenGallery.getVisibility());
        TestSupport.await(() -> layout.screenshotGallery.getSelectedItemPosition() == 2);

        // Clicking the intro lifts its line limit, and the expand button sets it back to five.
        layout.introView.performClick();
        assertEquals(Integer.MAX_VALUE, layout.introView.getMaxLines());
        layout.expandButton.performClick();
        assertEquals(5, layout.introView.getMaxLines());
    }

    @Test
    public void backIsSwallowedWhileTheDialogShowsThenPopsTheViews() throws Exception {
        ADActivity activity = start("message", ad).get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed while the dialog shows, and the activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());

        SoftwareDetailView first = new SoftwareDetailView(activity, 0xff5297be);
        SoftwareDetailView second = new SoftwareDetailView(activity, 0xff5297be);
        // With two views pushed and the dialog gone, back pops second and leaves first on top;
        // popView with only first left returns null and finishes the activity.
        activity.pushView(first);
        activity.pushView(second);
        dialog().dismiss();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertSame(first, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertFalse(activity.isFinishing());
        assertNull(activity.popView());
        assertTrue(activity.isFinishing());
    }
}
