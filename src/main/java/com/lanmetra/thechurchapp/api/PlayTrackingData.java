/*
 * Each instance stands for one play: the constructor draws a random play id, takes sapId from the
 * item's active media item, and reads the tracking URL from the current app's constants. Every
 * tracked event becomes its own persistent upload, carrying the play id, the sapId, the event name
 * and the position in milliseconds. toJson and fromJson keep only the three exposed fields, so a
 * restored tracker posts under the same play id and URL.
 */
package com.lanmetra.thechurchapp.api;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtil;

import java.util.UUID;

/**
 * Tracks one play of a media item: play/pause events and positions are posted to the app's
 * play-tracking URL (app constant "play_tracking_url") through the upload queue, so they are
 * kept until the server is reachable. Without that URL nothing is sent.
 */
public class PlayTrackingData {
    private static final String TAG = "PlayTrackingData";
    public static final String URL_CONSTANT = "play_tracking_url";
    public static final String EVENT_POSITION = "position";

    @Expose
    @SerializedName("play_id")
    public String playId;
    @Expose
    @SerializedName("sapid")
    public String sapId;
    @Expose public String url;

    /**
     * Gives Gson a no-argument constructor for fromJson, so restoring a tracker does not draw a
     * new play id.
     */
    private PlayTrackingData() {
    }

    public PlayTrackingData(PlaylistItem item) {
        playId = UUID.randomUUID().toString();
        // A null item or a missing active media item leaves sapId null.
        MediaSet.MediaItem mediaItem = item != null ? item.getActiveMediaItem() : null;
        sapId = mediaItem != null ? mediaItem.sapId : null;
        ApplicationInstance instance = ApplicationInstance.getCurrentInstance();
        // The URL is read once here, so later events still post to the app that was current when
        // the play began.
        url = instance != null ? instance.getConstant(URL_CONSTANT) : null;
    }

    public void trackPlayPosition(long positionMs) {
        send(EVENT_POSITION, positionMs);
    }

    public void trackEvent(String event, long positionMs) {
        send(event, positionMs);
    }

    private void send(String event, long positionMs) {
        // A null or empty URL makes every event a no-op.
        if (!StringUtil.isNotEmpty(url))
            return;

        JsonObject body = new JsonObject();
        body.addProperty("play_id", playId);
        body.addProperty("sapid", sapId);
        body.addProperty("event", event);
        body.addProperty("position", positionMs);

        AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
        request.name = "PlayTracking";
        request.url = ApiConfig.resolveUrl(url);
        request.method = "POST";
        request.body = body.toString();
        // Tracking events are written to the preferences, so they are retried after a restart
        // until the server accepts them.
        request.persistent = true;
        AsyncDataUploader.getInstance().queueItem(request);
        AsyncDataUploader.transmitQueuedItems();
        Log.d(TAG, event + " at " + positionMs + " ms for " + playId);
    }

    public String toJson() {
        return createGson().toJson(this);
    }

    /**
     * Malformed JSON is logged and yields null, the same result as null input.
     */
    public static PlayTrackingData fromJson(String json) {
        if (json == null)
            return null;
        try {
            return createGson().fromJson(json, PlayTrackingData.class);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return null;
        }
    }

    private static Gson createGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }
}
