/*
 * Tests WebBrowserView inside WDActivity under Robolectric; the activity loads its ads_url extra
 * into the view's WebView. The tests call the WebChromeClient's onProgressChanged by hand and read
 * the progress bar, the title, the button states, and the shadow WebView's history and invocation
 * counts. Buttons are reached by field or by ids 20001, 20006 and 20007.
 */
package com.nordato.appkb.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.nordato.appkb.WDActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebTest {
    /**
     * JUnit creates a new instance per test, so each test gets a fresh activity, already set up
     * and with the URL loaded.
     */
    private final ActivityController<WDActivity> controller = Robolectric.buildActivity(WDActivity.class,
            new Intent().putExtra("ads_url", "http://127.0.0.1/a")).setup();

    private WebBrowserView browser() {
        // The browser is the content view's first child; a new intent replaces it, so it is looked
        // up on each call.
        return (WebBrowserView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void thePageLoadsWithProgressAndTitleAndANewIntentReplacesIt() {
        WebBrowserView browser = browser();
        assertEquals("http://127.0.0.1/a", shadowOf(browser.webView).getLastLoadedUrl());
        Object[] result = {null};
        // callback receives the browser's tag once loading completes.
        browser.callback = r -> result[0] = r;
        browser.setTag("tag");
        WebChromeClient client = shadowOf(browser.webView).getWebChromeClient();

        // At 50 the bar shows that progress and the title shows a loading text; the callback has
        // not fired yet.
        client.onProgressChanged(browser.webView, 50);
        assertEquals(View.VISIBLE, browser.progressBar.getVisibility());
        assertEquals(50, browser.progressBar.getProgress());
        assertEquals("正在载入...", browser.titleView.getText().toString());
        assertNull(result[0]);

        // At 100 the bar hides, the title takes the page title and is selected, and the callback
        // gets the tag.
        client.onProgressChanged(browser.webView, 100);
        assertEquals(View.GONE, browser.progressBar.getVisibility());
        assertEquals(browser.webView.getTitle(), browser.titleView.getText().toString());
        assertTrue(browser.titleView.isSelected());
        assertEquals("tag", result[0]);

        // a page without a title shows its address
        WebBrowserView empty = new WebBrowserView(controller.get());
        WebView other = new WebView(controller.get());
        other.loadUrl("http://127.0.0.1/b");
        // The client is handed a different WebView, and its URL is shown as the title since that
        // page has none; at 95 the title is not selected.
        shadowOf(empty.webView).getWebChromeClient().onProgressChanged(other, 95);
        assertEquals("http://127.0.0.1/b", empty.titleView.getText().toString());
        assertFalse(empty.titleView.isSelected());

        // A new intent replaces the browser with a new one loading the new URL.
        controller.newIntent(new Intent().putExtra("ads_url", "http://127.0.0.1/c"));
        assertNotSame(browser, browser());
        assertEquals("http://127.0.0.1/c", shadowOf(browser().webView).getLastLoadedUrl());
    }

    @Test
    public void backAndForwardFollowTheHistoryWithTheirOwnIcons() {
        WebBrowserView browser = browser();
        assertFalse(browser.backButton.isEnabled());
        // A disabled button's drawable carries a color filter, and enabling the button clears it.
        assertNotNull(browser.backButton.getDrawable().getColorFilter());
        ShadowWebView web = shadowOf(browser.webView);
        web.pushEntryToHistory("http://127.0.0.1/a");
        web.pushEntryToHistory("http://127.0.0.1/b");
        // Button states refresh on progress callbacks, so each history change is followed by a
        // call at 100.
        web.getWebChromeClient().onProgressChanged(browser.webView, 100);
        assertTrue(browser.backButton.isEnabled());
        assertNull(browser.backButton.getDrawable().getColorFilter());
        assertFalse(browser.forwardButton.isEnabled());
        assertNotNull(browser.forwardButton.getDrawable().getColorFilter());

        // 20001 goes back: afterwards back is disabled and forward enabled.
        browser.findViewById(20001).performClick();
        web.getWebChromeClient().onProgressChanged(browser.webView, 100);
        assertFalse(browser.backButton.isEnabled());
        assertTrue(browser.forwardButton.isEnabled());
        assertNull(browser.forwardButton.getDrawable().getColorFilter());
        browser.onClick(browser.forwardButton);
        // Clicking forward calls goForward once.
        assertEquals(1, web.getGoForwardInvocations());
    }

    @Test
    public void reloadReloadsAndOpenStartsABrowserOnlyWhenOneHandlesThePage() {
        WebBrowserView browser = browser();
        browser.findViewById(20006).performClick();
        assertEquals(1, shadowOf(browser.webView).getReloadInvocations());

        // 20007 opens the page in another app only when some activity resolves ACTION_VIEW for it;
        // with none registered, nothing starts.
        browser.findViewById(20007).performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1/a"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.browser";
        info.activityInfo.name = "Main";
        // Registering a resolver for that exact intent makes the same click start an activity with
        // the page URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, info);
        browser.findViewById(20007).performClick();
        assertEquals("http://127.0.0.1/a", shadowOf(controller.get()).getNextStartedActivity().getDataString());

        // A browser that never loaded a URL starts nothing, even with the resolver registered.
        WebBrowserView blank = new WebBrowserView(controller.get());
        blank.findViewById(20007).performClick();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
