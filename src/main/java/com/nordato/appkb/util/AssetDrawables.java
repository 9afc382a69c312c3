/*
 * Loads images from the app's assets and wraps them as drawables. loadBitmap opens the asset,
 * decodes it and closes the stream, returning null when the asset can't be opened. The drawable
 * methods build on it. loadNinePatch keeps a nine-patch chunk when the decoded bitmap has one and
 * otherwise falls back to toDrawable.
 */
package com.nordato.appkb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 从assets读取图片
 *
 */
public class AssetDrawables {

    /**
     * null when the asset is missing.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        // Starts as null so the finally block closes the stream only when open succeeded.
        InputStream in = null;
        try {
            in = context.getAssets().open(path);
            // decodeStream also returns null for data it can't decode, so callers can't tell that
            // case from a missing asset.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.log("no asset " + path);
            return null;
        } finally {
            // A failure while closing is swallowed so it can't replace the bitmap or null already
            // being returned.
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
            }
        }
    }

    public static Drawable loadDrawable(Context context, String path) {
        // A null bitmap from loadBitmap is passed on to toDrawable as is.
        return toDrawable(context, loadBitmap(context, path));
    }

    /**
     * A NinePatchDrawable when the bitmap carries a nine-patch chunk, else a BitmapDrawable.
     */
    public static Drawable loadNinePatch(Context context, String path) {
        Bitmap bitmap = loadBitmap(context, path);
        // The null check keeps a missing asset from reaching getNinePatchChunk. A plain bitmap
        // yields no chunk.
        byte[] chunk = bitmap == null ? null : bitmap.getNinePatchChunk();
        if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            // The empty Rect gives the drawable zero padding.
            return new NinePatchDrawable(context.getResources(), bitmap, chunk, new Rect(), null);
        }
        return toDrawable(context, bitmap);
    }

    public static Drawable toDrawable(Context context, Bitmap bitmap) {
        // Passing the resources lets the drawable take the screen's density.
        return new BitmapDrawable(context.getResources(), bitmap);
    }
}
