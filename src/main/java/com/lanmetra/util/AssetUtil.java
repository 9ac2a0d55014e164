/*
 * Reads a bundled asset fully into memory and decodes it as UTF-8, turning any read error into a
 * logged null.
 */
package com.lanmetra.util;

import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetUtil {

    private AssetUtil() {
    }

    /**
     * The asset's text as UTF-8, or null when it cannot be read.
     */
    public static String readText(String assetPath) {
        // Outside the try so finally can close a stream that opened but then failed mid-read.
        InputStream in = null;
        try {
            in = TheChurchApp.getAppContext().getAssets().open(assetPath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding once at the end keeps a multibyte character whole when it spans two reads.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.e("AssetUtil", "Cannot read asset " + assetPath + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException ignored) {}
            }
        }
    }
}
