package com.nordato.appkb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

/**
 * 从文件读取图片
 *
 */
public class BitmapLoader {

    /**
     * null when the file is missing or not an image.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static Drawable loadDrawable(Context context, String path) {
        return AssetDrawables.toDrawable(context, loadBitmap(context, path));
    }
}
