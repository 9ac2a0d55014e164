package com.lanmetra.util.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Files the app keeps by key (e.g. "menu_branding" or a server asset key) under its files dir.
 */
public class LocalCache {
    private static final String DIR_NAME = "local_cache";

    private static File getFile(String key) {
        try {
            return new File(new File(TheChurchApp.getAppContext().getFilesDir(), DIR_NAME), URLEncoder.encode(key, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored file of the item; null when there is none.
     */
    public static InputStream getCacheItemStream(CacheItem item) throws IOException {
        File file = item.getKey() != null ? getFile(item.getKey()) : null;
        return file != null && file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * The stored image of the key scaled to the width (aspect kept); null when there is none.
     */
    public static Bitmap getCachedBitmap(String key, int width) {
        if (key == null) {
            return null;
        }
        File file = getFile(key);
        if (!file.isFile()) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Decode at the largest power-of-two reduction that still is at least the width.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (width > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null || width <= 0 || bitmap.getWidth() == width) {
            return bitmap;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
