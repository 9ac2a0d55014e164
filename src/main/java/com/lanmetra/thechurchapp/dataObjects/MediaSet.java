package com.lanmetra.thechurchapp.dataObjects;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.MediaPreferenceDelegate;
import com.lanmetra.thechurchapp.handlers.common.UrlTypeAdapter;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The media files of one track or video (JSON: an array of media items). An item's format (from
 * its "format" string or the extension of its URL) says whether it is audio or video.
 */
public class MediaSet extends ArrayList<MediaSet.MediaItem> {

    public enum MediaFormat {
        UNKNOWN(false, false),
        MP3(false, true, "audio/mpeg", "audio/mp3"),
        AAC(false, true, "audio/aac", "audio/mp4", "audio/x-m4a", "audio/m4a"),
        MP4(true, true, "video/mp4"),
        M3U8(true, false, "application/x-mpegurl", "application/vnd.apple.mpegurl", "audio/x-mpegurl", "audio/mpegurl");

        public final boolean isVideo;
        public final boolean isDownloadable;
        private final String[] mimeTypes;

        MediaFormat(boolean isVideo, boolean isDownloadable, String... mimeTypes) {
            this.isVideo = isVideo;
            this.isDownloadable = isDownloadable;
            this.mimeTypes = mimeTypes;
        }

        /**
         * Takes a format name ("mp3", "m4a", "m3u8"...) or a file name / URL path ending in one.
         */
        public static MediaFormat fromString(String value) {
            if (value == null)
                return UNKNOWN;
            String name = value.toLowerCase(Locale.US);
            int dot = name.lastIndexOf('.');
            if (dot >= 0)
                name = name.substring(dot + 1);
            if (name.equals("m4a"))
                return AAC;
            if (name.equals("hls"))
                return M3U8;
            for (MediaFormat format : values()) {
                if (format != UNKNOWN && format.name().toLowerCase(Locale.US).equals(name))
                    return format;
            }
            return UNKNOWN;
        }
    }

    public static class MediaItem {
        @Expose
        @SerializedName("sapid")
        public String sapId;
        @Expose
        @SerializedName("format")
        public String formatString;
        public transient MediaFormat format = MediaFormat.UNKNOWN;
        @Expose public ImageSet images;
        @Expose public URL url;
        /** Seconds; negative for a live stream. */
        @Expose public float duration;
        @Expose public String imageDownloadPath;

        /**
         * Fills format from formatString, or from the URL's file extension when there is none.
         */
        public MediaFormat resolveFormat() {
            format = MediaFormat.fromString(formatString);
            if (format == MediaFormat.UNKNOWN && url != null)
                format = MediaFormat.fromString(url.getPath());
            return format;
        }

        public boolean isDownloadable() {
            return url != null && duration >= 0 && resolveFormat().isDownloadable;
        }
    }

    public transient MediaPreferenceDelegate preferenceDelegate;

    public MediaSet() {
    }

    public MediaItem CreateMediaItem() {
        return new MediaItem();
    }

    /**
     * Past the end it gives null instead of throwing.
     */
    @Override
    public MediaItem get(int index) {
        return index >= 0 && index < size() ? super.get(index) : null;
    }

    /**
     * Audio is the default kind: items of unknown format count as audio.
     */
    public MediaItem getAudioMediaItem() {
        return findItem(false);
    }

    public MediaItem getVideoMediaItem() {
        return findItem(true);
    }

    public URL getAudioUrl() {
        MediaItem item = getAudioMediaItem();
        return item != null ? item.url : null;
    }

    public URL getVideoUrl() {
        MediaItem item = getVideoMediaItem();
        return item != null ? item.url : null;
    }

    /**
     * The first item of the kind in server order. While the player casts (it does not prefer
     * local playback), a progressive file wins over an HLS stream.
     */
    private MediaItem findItem(boolean video) {
        boolean preferProgressive = preferenceDelegate != null && !preferenceDelegate.prefersLocalPlayback(this);
        MediaItem found = null;
        for (MediaItem item : this) {
            if (item == null || item.resolveFormat().isVideo != video)
                continue;
            if (found == null)
                found = item;
            if (!preferProgressive || item.format != MediaFormat.M3U8)
                return item;
        }
        return found;
    }

    /**
     * Adds an item for a resolved media URL. The type is a MIME type or a format name.
     */
    public void addItem(URL url, String type) {
        MediaItem item = CreateMediaItem();
        item.url = url;
        item.formatString = type != null && type.contains("/") ? resolveFormatOfMimeType(type) : type;
        item.resolveFormat();
        add(item);
    }

    public String toJson() {
        return createGson().toJson(this);
    }

    public static MediaSet fromJson(String json) {
        if (json == null)
            return null;
        try {
            return createGson().fromJson(json, MediaSet.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The format name for a MIME type; other video types play as MP4 and other audio as MP3.
     */
    public static String resolveFormatOfMimeType(String mimeType) {
        if (mimeType == null)
            return null;
        String mime = mimeType.toLowerCase(Locale.US);
        int params = mime.indexOf(';');
        if (params >= 0)
            mime = mime.substring(0, params).trim();
        for (MediaFormat format : MediaFormat.values()) {
            for (String formatMime : format.mimeTypes) {
                if (formatMime.equals(mime))
                    return format.name().toLowerCase(Locale.US);
            }
        }
        if (mime.startsWith("video/"))
            return MediaFormat.MP4.name().toLowerCase(Locale.US);
        if (mime.startsWith("audio/"))
            return MediaFormat.MP3.name().toLowerCase(Locale.US);
        return null;
    }

    /**
     * Two sets match when both are null, or when they hold the same media ids and URLs in the same
     * order.
     */
    public static boolean compare(MediaSet a, MediaSet b) {
        if (a == null || b == null)
            return a == b;
        if (a.size() != b.size())
            return false;
        for (int i = 0; i < a.size(); i++) {
            MediaItem itemA = a.get(i);
            MediaItem itemB = b.get(i);
            if (itemA == null || itemB == null) {
                if (itemA != itemB)
                    return false;
                continue;
            }
            if (!equal(itemA.sapId, itemB.sapId)
                    || !equal(itemA.url != null ? itemA.url.toString() : null, itemB.url != null ? itemB.url.toString() : null))
                return false;
        }
        return true;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static Gson createGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .registerTypeAdapterFactory(UrlTypeAdapter.FACTORY).create();
    }
}
