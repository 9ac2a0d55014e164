package com.lanmetra.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.http.HttpHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class FileUtil {
    private static final String TAG = "FileUtil";

    // Shared through the FileProvider (res/xml/provider_paths.xml)
    private static final String DOWNLOAD_DIRECTORY = "downloads";
    private static final String PROVIDER_AUTHORITY = "com.lanmetra.thechurchapp.ecclesiahollywood.provider";
    private static final String ASSET_URI_PREFIX = "file:///android_asset/";
    private static final int TIMEOUT_MS = 30000;

    private FileUtil() {
    }

    /**
     * Null for null or malformed text.
     */
    public static URL toUrl(String value) {
        if (value == null) return null;
        try {
            return new URL(value);
        } catch (MalformedURLException e) {
            Log.w(TAG, "Invalid url: " + value);
            return null;
        }
    }

    public static String urlToString(URL url, String defaultValue) {
        return url != null ? url.toString() : defaultValue;
    }

    /**
     * Files of the app become content URIs of its FileProvider, so other apps may open them; any
     * other URI is returned as it is.
     */
    public static Uri resolveUri(Uri uri) {
        if (uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            if (file.getAbsolutePath().startsWith(getDownloadDirectory().getAbsolutePath())) {
                return FileProvider.getUriForFile(TheChurchApp.getAppContext(), PROVIDER_AUTHORITY, file);
            }
        }
        return uri;
    }

    public static File getDownloadDirectory() {
        File dir = new File(TheChurchApp.getAppContext().getFilesDir(), DOWNLOAD_DIRECTORY);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create " + dir);
        }
        return dir;
    }

    /**
     * Downloads the URL into fileName in the download directory. Blocks until done; call it off
     * the main thread. The headers may be null.
     */
    public static boolean downloadFile(String url, String fileName, List<HttpHeader> headers) {
        File target = new File(getDownloadDirectory(), fileName);
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            List<HttpHeader> all = new ArrayList<>(ResponseUtils.getDefaultHeaders());
            if (headers != null) all.addAll(headers);
            all = TheChurchApp.ensureAuthHeader(all);

            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            for (HttpHeader header : all) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                Log.w(TAG, "Download of " + url + " failed: HTTP " + status);
                return false;
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (target.exists() && !target.delete()) return false;
            return partial.renameTo(target);
        } catch (IOException e) {
            Log.w(TAG, "Download of " + url + " failed: " + e);
            partial.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * A descriptor of the bundled asset the URL names ("name" or file:///android_asset/name);
     * null when there is no such asset.
     */
    public static AssetFileDescriptor getAssetFileDescriptor(Context context, String url) {
        String name = toAssetName(url);
        if (name == null) return null;
        try {
            return context.getAssets().openFd(name);
        } catch (IOException e) {
            return null;
        }
    }

    public static Uri getAssetUri(String url) {
        String name = toAssetName(url);
        return name != null ? Uri.parse(ASSET_URI_PREFIX + name) : null;
    }

    /**
     * The path of the local copy of a remote file in the download directory, or defaultValue
     * when there is none.
     */
    public static String getLocalPath(URL url, String defaultValue) {
        if (url == null) return defaultValue;
        File file = new File(getDownloadDirectory(), getLocalFileName(url));
        return file.exists() ? file.getAbsolutePath() : defaultValue;
    }

    /**
     * The name a remote file has in the download directory: a hash of its URL and its own name.
     */
    private static String getLocalFileName(URL url) {
        String path = url.getPath();
        String name = path != null ? path.substring(path.lastIndexOf('/') + 1) : "";
        return Integer.toHexString(url.toString().hashCode()) + "_" + name;
    }

    private static String toAssetName(String url) {
        if (url == null) return null;
        if (url.startsWith(ASSET_URI_PREFIX)) return url.substring(ASSET_URI_PREFIX.length());
        // URLs with another scheme and absolute file paths are not assets
        if (url.length() == 0 || url.contains(":") || url.startsWith("/")) return null;
        return url;
    }
}
