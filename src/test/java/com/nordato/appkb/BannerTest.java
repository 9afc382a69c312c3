/*
 * Robolectric tests of the floating banner. Before each test, a local server is set to answer with
 * two ads of two seconds each. Ad 1 is an app ad with an icon. Ad 2 has a page URL and a banner
 * image. The tests show the banner through BManager and wait on the view's text description. They
 * then check the request sent, window placement, rotation, clicks, hiding, saved shown counts and
 * daily clearing.
 */
package com.nordato.appkb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import com.nordato.appkb.util.AppHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private LocalServer server;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        // A real Activity is the host, so started intents can be read from its shadow.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        server = new LocalServer();
        // Shared state reached through getInstance carries over between tests, so each test starts
        // from a reset against this server.
        TestSupport.reset(host, server);
        // Ad 1 carries only an icon; ad 2 carries the page URL and the banner image that the
        // web-ad tests use.
        server.ads = "{\"isAdvert\":false,\"list\":["
                + TestSupport.ad(1, 0, "\"duration\":2,\"iconUrl\":\"" + server.url("icon.png") + "\"") + ","
                + TestSupport.ad(2, 1, "\"duration\":2,\"url\":\"http://page/2\",\"bannerUrl\":\""
                + server.url("banner.png") + "\"")
                + "]}";
    }

    @After
    public void tearDown() {
        server.server.stop(0);
    }

    /**
     * Ends once the banner shows ad 1's title, which is the first sign that the list arrived and
     * was drawn.
     */
    private BannerController showAndAwaitFirstAd() throws Exception {
        BManager.getInstance(host).showTopBannerOnTop();
        BannerController banner = BannerController.getInstance(host);
        TestSupport.await(() -> ExampleHost.describe(banner.view).contains("Title 1"));
        return banner;
    }

    @Test
    public void showFetchesWithCooIdAndSavedCountsThenRotatesIconAndBannerAds() throws Exception {
        // Counts saved from an earlier run, which the request is expected to send as r.
        host.getSharedPreferences("badstate", Context.MODE_PRIVATE).edit()
                .putString("currentState", "7,0,3").commit();
        BManager.getInstance(host).setCooId("c1");
        BannerController banner = showAndAwaitFirstAd();

        // Exactly one ads request, carrying the cooId as o and the saved counts as r.
        assertEquals(1, server.count("ads", "\"o\":\"c1\"", "\"r\":\"7,0,3\""));
        assertEquals(2, MessageList.getInstance().size());
        assertEquals(2, banner.getHeader().list.size());
        // Top-on-top places the window at 0,0 with the toast animation.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) banner.view.getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(0, params.y);
        assertEquals(android.R.style.Animation_Toast, params.windowAnimations);
        assertEquals(View.VISIBLE, banner.view.getVisibility());
        // the downloaded icon (24 px wide) replaces the 48 px placeholder
        TestSupport.await(() -> ExampleHost.describe(banner.view).contains("[image 24x14]"));

        // after its two seconds the banner ad shows its downloaded image
        TestSupport.await(() -> ExampleHost.describe(banner.view).startsWith("[image 80x40]"));
        // After ad 1 has been shown, its remaining count is the negative of its shown count: shown
        // 1 gives -1.
        AdBody first = MessageList.getInstance().get(0);
        assertTrue(first.shownCount >= 1);
        assertEquals(-first.shownCount, first.remainingCount);
    }

    @Test
    public void rightAndBottomBecomeTheMeasuredScreenAndMoveTheWindow() throws Exception {
        BManager manager = BManager.getInstance(host);
        // The asserts below show that after this call, RIGHT and BOTTOM hold the measured screen
        // width and height. The window sits at that corner with no animation.
        manager.showTopBanner(BManager.RIGHT, BManager.BOTTOM, false);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) BannerController.getInstance(host).view.getLayoutParams();
        int width = host.getResources().getDisplayMetrics().widthPixels;
        int height = host.getResources().getDisplayMetrics().heightPixels;
        // The sides must differ, so swapped x and y would fail.
        assertNotEquals(width, height);
        assertEquals(height, BManager.BOTTOM);
        assertEquals(width, BManager.RIGHT);
        assertEquals(width, params.x);
        assertEquals(height, params.y);
        assertEquals(0, params.windowAnimations);

        // Moving to the bottom keeps y at the screen height and brings x back to 0.
        manager.showTopBannerOnBottom();
        params = (WindowManager.LayoutParams) BannerController.getInstance(host).view.getLayoutParams();
        assertEquals(0, params.x);
        assertEquals(height, params.y);
    }

    @Test
    public void anAdWithNoDurationStillRotates() throws Exception {
        // Only ad 1's duration becomes 0; the rotation must still move on to ad 2's banner image.
        server.ads = server.ads.replaceFirst("\"duration\":2", "\"duration\":0");
        BannerController banner = showAndAwaitFirstAd();
        TestSupport.await(() -> ExampleHost.describe(banner.view).startsWith("[image 80x40]"));
    }

    @Test
    public void tappingAnAppAdReportsRecordsDropsItAndOpensTheConfirmScreen() throws Exception {
        BannerController banner = showAndAwaitFirstAd();
        // Returns true only when a click listener ran.
        assertTrue(banner.view.performClick());

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ADActivity.class.getName(), started.getComponent().getClassName());
        // The tapped ad goes to the confirm screen as the message extra. It leaves the list, so ad
        // 2 is now first.
        assertEquals(1, ((AdBody) started.getSerializableExtra("message")).id);
        assertEquals(1, MessageList.getInstance().size());
        assertEquals(2, MessageList.getInstance().get(0).id);
        // Two reports are expected for ad 1: one with state 1 and isAdvert false, and one with
        // code 1.
        TestSupport.await(() -> server.count("report", "\"id\":1", "\"state\":1", "\"isAdvert\":false") == 1
                && server.count("report", "\"id\":1", "\"code\":1") == 1);
        assertFalse(banner.getHeader().isAdvert);
    }

    @Test
    public void anAdvertHeaderRecordsNoExposure() throws Exception {
        // Only the header flag changes; the ads stay the same.
        server.ads = server.ads.replace("\"isAdvert\":false", "\"isAdvert\":true");
        BannerController banner = showAndAwaitFirstAd();
        assertTrue(banner.getHeader().isAdvert);
        banner.view.performClick();
        TestSupport.await(() -> server.count("report", "\"state\":1", "\"isAdvert\":true") == 1);
        // Gives a stray report time to arrive before checking that no report carries a code.
        Thread.sleep(300);
        assertEquals(0, server.count("report", "\"code\""));
    }

    @Test
    public void tappingAWebAdHidesTheBannerUntilTheBrowserCloses() throws Exception {
        BannerController banner = showAndAwaitFirstAd();
        // Waits for ad 2, the web ad, before tapping.
        TestSupport.await(() -> ExampleHost.describe(banner.view).startsWith("[image 80x40]"));
        banner.view.performClick();

        // The banner hides at once, and the page URL is passed as ads_url.
        assertEquals(View.GONE, banner.view.getVisibility());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(WDActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://page/2", started.getStringExtra("ads_url"));

        ActivityController<WDActivity> browser = Robolectric.buildActivity(WDActivity.class, started).setup();
        // Closing the browser brings the banner back.
        browser.destroy();
        TestSupport.await(() -> banner.view.getVisibility() == View.VISIBLE);
    }

    @Test
    public void removeStopsTheRotationAndRecycleSavesTheShownCounts() throws Exception {
        BannerController banner = showAndAwaitFirstAd();
        // Detaches the view and saves the shown counts.
        BManager.getInstance(host).recycle();

        assertNull(banner.view.getParent());
        assertFalse(banner.view.isShow);
        int shown = MessageList.getInstance().get(0).shownCount;
        // The saved form is 1,0 and then ad 1's shown count, so a count of 2 gives 1,0,2.
        assertEquals("1,0," + shown, host.getSharedPreferences("badstate", 0).getString("currentState", null));
        // Longer than the two-second duration, so a rotation still running would have counted
        // another showing.
        Thread.sleep(2500);
        TestSupport.await(() -> true);
        assertEquals(shown, MessageList.getInstance().get(0).shownCount);
        // Ad 2 was never reached before the rotation stopped.
        assertEquals(0, MessageList.getInstance().get(1).shownCount);
    }

    @Test
    public void anEmptyListKeepsShowingTheLastAd() throws Exception {
        BannerController banner = showAndAwaitFirstAd();
        AdBody last = MessageList.getInstance().get(0);
        int shown = last.shownCount;
        // Empties the live list. The rotation then keeps showing the last ad, and its count keeps
        // rising.
        MessageList.getInstance().getItems().clear();
        TestSupport.await(() -> last.shownCount > shown);
        assertTrue(ExampleHost.describe(banner.view).contains("Title 1"));
    }

    @Test
    public void getInstanceClearsSavedAppsAndImagesOnlyWhenADayHasPassed() throws Exception {
        // Sets up today's state: an icon file for ad 3, the current time and a saved app.
        File image = AppHelper.getDownloadFile(host, "icon.png.dat", 3);
        image.getParentFile().mkdirs();
        image.createNewFile();
        AppHelper.saveCurrentTime(host);
        AppHelper.saveDownloadApp(host, CoreTest.ad(3, "com.c", "u"));
        // Less than a day has passed, so nothing is cleared.
        BManager.getInstance(host);
        assertTrue(image.exists());
        assertNotNull(AppHelper.findAppByName(host, "com.c"));

        TestSupport.reset(host, server);
        // A saved time of 1 ms is far more than a day ago. getInstance then deletes the images and
        // saved apps and stores a fresh time, as the last assert shows.
        host.getSharedPreferences("bsettings", 0).edit().putLong("time", 1).commit();
        BManager.getInstance(host);
        assertFalse(image.exists());
        assertNull(AppHelper.findAppByName(host, "com.c"));
        assertFalse(AppHelper.isTimestampExpired(host));
    }
}
