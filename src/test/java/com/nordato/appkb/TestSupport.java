package com.nordato.appkb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nordato.appkb.download.DownloadInitializer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Static singletons outlive a Robolectric test; each test starts without them. */
final class TestSupport {
    private TestSupport() {
    }

    static void reset(Context context, LocalServer server) throws Exception {
        for (Class<?> c : new Class<?>[] {MessageList.class, BannerController.class, BManager.class,
                DownloadInitializer.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        BManager.BOTTOM = -2;
        BManager.RIGHT = -2;
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData.putString("serverUrl", server.url(""));
        shadowOf((android.app.Application) context.getApplicationContext())
                .grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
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
