/*
 * Clears shared state so each Robolectric test starts fresh, and supplies helpers that register
 * fake installed apps, build ad JSON and wait on the main looper. reset must run before the code
 * under test creates its singletons. It points the app's serverUrl meta-data at a LocalServer and
 * puts icon and banner images there.
 */
package com.nordato.appkb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.nordato.appkb.download.DownloadInitializer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Static singletons outlive a Robolectric test; each test starts without them. */
public final class TestSupport {
    private TestSupport() {
    }

    public static void reset(Context context, LocalServer server) throws Exception {
        // Nulls each static field whose type is its own class, the singleton instance; a
        // BannerController's view timer is paused first so it stops posting work.
        for (Class<?> c : new Class<?>[] {MessageList.class, BannerController.class, BManager.class,
                DownloadInitializer.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    if (f.get(null) instanceof BannerController) {
                        ((BannerController) f.get(null)).view.pauseTimer();
                    }
                    f.set(null, null);
                }
            }
        }
        com.nordato.appkb.util.AppHelper.clearCache();
        // Puts BManager's BOTTOM and RIGHT back to -2, since earlier tests may have changed these
        // statics.
        BManager.BOTTOM = -2;
        BManager.RIGHT = -2;
        // Writes serverUrl into the package's meta-data, so the code under test uses
        // server.url("") as its root.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("serverUrl", server.url(""));
        server.files.put("icon.png", asset(context, "b/a1.png"));
        server.files.put("banner.png", asset(context, "b/a2.png"));
    }

    /** Installs packageName with a launcher activity, packageName.Main, and returns that activity. */
    public static android.content.ComponentName install(Context context, String packageName) throws Exception {
        // Registers Main with a MAIN/LAUNCHER intent filter so that lookups for the package's
        // launch activity succeed.
        android.content.ComponentName main = new android.content.ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        android.content.IntentFilter filter = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        filter.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        return main;
    }

    public static com.nordato.appkb.view.BNormalView banner(Context context) {
        return BannerController.getInstance(context).view;
    }

    public static byte[] asset(Context context, String path) throws java.io.IOException {
        try (java.io.InputStream in = context.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    /** An ad as the server sends it; extra holds more "key":value pairs. */
    public static String ad(int id, int type, String extra) {
        // extra follows the name field after a comma, so it must hold at least one pair; ad(14, 0,
        // a summary pair) yields id 14, type 0, title "Title 14", subtitle "Sub 14", name "App 14"
        // and that summary.
        return "{\"id\":" + id + ",\"type\":" + type + ",\"title\":\"Title " + id
                + "\",\"subtitle\":\"Sub " + id + "\",\"name\":\"App " + id + "\"," + extra + "}";
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 20 ms between checks so background threads such as HTTP calls can progress; the
        // final idle runs any work posted as the condition became true.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
