/*
 * Runs HostActivity under Robolectric, which sets a cooId and asks BManager to show the top
 * banner. It then polls the BannerController singleton's view and prints each new visible
 * rendering. describe turns a view tree into text, and the detail tests reuse it to check what a
 * layout shows.
 */
package com.nordato.appkb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The short example, not one of the tests: a host Activity starts the banner through BManager
 * against the stand-in ad server (java stubs/AdServer.java) and prints what the banner shows.
 * mvn -B -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /**
     * onCreate calls setCooId before showTopBannerOnTop, both on the same BManager instance.
     */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            BManager.getInstance(this).setCooId("c1");
            BManager.getInstance(this).showTopBannerOnTop();
        }
    }

    @Test
    public void showBanner() throws Exception {
        Robolectric.buildActivity(HostActivity.class).setup();
        // getInstance(null) relies on the controller already created while the activity was set
        // up.
        View banner = BannerController.getInstance(null).view;
        String last = "";
        // Polls every 50 ms for twelve seconds, idling the main looper each pass so posted banner
        // work runs; a rendering is printed only when it is non-empty and differs from the last
        // one.
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String shown = banner.getVisibility() == View.VISIBLE ? describe(banner) : "";
            if (!shown.isEmpty() && !shown.equals(last)) {
                System.out.println("banner shows: " + shown);
                last = shown;
            }
        }
        // Releases BManager once polling ends.
        BManager.getInstance(null).recycle();
    }

    /**
     * Renders a visible view tree as text, depth first. A TextView, buttons included since they
     * extend it, becomes its quoted text plus a space. An ImageView becomes the intrinsic size of
     * its drawable, or of its background when there is none. A group joins its children, and
     * hidden views and other leaves give "". For a 48x48 icon beside a TextView "App 99" the
     * result is [image 48x48] "App 99" plus a trailing space.
     */
    public static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return "\"" + ((TextView) view).getText() + "\" ";
        }
        if (view instanceof ImageView) {
            // the banner's icon is its background
            Drawable image = ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable() : view.getBackground();
            return image == null ? "" : "[image " + image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight() + "] ";
        }
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text += describe(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}
