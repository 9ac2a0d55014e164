/*
 * Keeps one process-wide upload queue and sends its entries one at a time as JSON through the
 * downloader. queueItem appends and saves; transmitQueuedItems calls transmitNext, which sends
 * only the first entry and sets a flag so later calls return until that send ends. onSent clears
 * the flag, drops the entry on success, informs its listener and then chains to the next entry.
 * uploadMetric and uploadDeviceStatusMetrics build requests and both queue and transmit at once.
 * The queue and the flag are shared state guarded by the instance lock.
 */
package com.lanmetra.thechurchapp.api;

import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.ServiceLocator;
import com.lanmetra.util.http.DownloadCallback;
import com.lanmetra.util.http.HttpConnectionOptions;
import com.lanmetra.util.http.HttpHeader;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends uploads one after another in the order they were queued. An item leaves the queue when
 * the server accepts it and stays (for the next transmit) when it fails. Persistent items are
 * kept in the preferences, so they survive a restart (without their listener).
 */
public class AsyncDataUploader {
    private static final String PREF_QUEUE = "async_data_uploader_queue";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static AsyncDataUploader instance = null;

    /**
     * The first entry is the one in flight or next to go; it is removed only after the server
     * accepts it.
     */
    private final ArrayList<UploadRequest> queue = new ArrayList<>();
    /**
     * True while one request is outstanding; it stops transmitNext from starting a second send,
     * which keeps the sending order.
     */
    private boolean transmitting = false;

    public static class UploadRequest {
        public String name;
        public String url;
        public String method = "POST";
        public String body;
        public String itemId;
        public String authProviderId;
        public boolean requiresAuth = false;
        public boolean persistent = true;
        /**
         * Being transient, the listener is left out of the saved JSON, so entries restored at
         * startup have a null listener and report to no one.
         */
        public transient UploadListener listener;

        public interface UploadListener {
            void onQueueItemComplete(UploadRequest request, byte[] result);

            void onQueueItemFailed(UploadRequest request, byte[] result);
        }
    }

    public static synchronized AsyncDataUploader getInstance() {
        if (instance == null) {
            instance = new AsyncDataUploader();
        }
        return instance;
    }

    /**
     * Restores the saved queue on first use; with no saved preference the queue starts empty.
     */
    private AsyncDataUploader() {
        String json = TheChurchApp.getPreferences().getString(PREF_QUEUE, null);
        if (json != null) {
            List<UploadRequest> saved = new Gson().fromJson(json, new TypeToken<ArrayList<UploadRequest>>(){}.getType());
            if (saved != null) {
                queue.addAll(saved);
            }
        }
    }

    public static void transmitQueuedItems() {
        getInstance().transmitNext();
    }

    public synchronized void queueItem(UploadRequest request) {
        queue.add(request);
        saveQueue();
    }

    /**
     * Rewrites the whole saved list on every change, leaving out non-persistent entries, so those
     * are lost if the process ends before they are sent.
     */
    private synchronized void saveQueue() {
        ArrayList<UploadRequest> persistent = new ArrayList<>();
        for (UploadRequest request : queue) {
            if (request.persistent) {
                persistent.add(request);
            }
        }
        TheChurchApp.getPreferences().edit().putString(PREF_QUEUE, new Gson().toJson(persistent)).apply();
    }

    /**
     * A null URL drops the metric without queuing it; a relative URL is resolved against the
     * server URL, and the request keeps the persistent default.
     */
    public void uploadMetric(MetricData metricData, String url) {
        if (url == null) {
            return;
        }
        UploadRequest request = new UploadRequest();
        request.name = "Metric";
        request.url = ApiConfig.resolveUrl(url);
        request.body = new Gson().toJson(metricData);
        queueItem(request);
        transmitQueuedItems();
    }

    /**
     * Posts the device's status (app, session, launch count, push token) to the root app's
     * "metrics_url" constant.
     */
    public void uploadDeviceStatusMetrics() {
        ApplicationInstance rootInstance = ApplicationInstance.getRootInstance();
        String url = rootInstance.getConstant("metrics_url");
        if (url == null) {
            return;
        }

        List<Pair<String, String>> params = new ArrayList<>();
        params.add(Pair.create("type", "device_status"));
        params.add(Pair.create("appkey", rootInstance.getAppKey()));
        params.add(Pair.create("session_id", TheChurchApp.getSessionId()));
        TheChurchApp.addAnalyticsParams(params);
        JsonObject body = new JsonObject();
        for (Pair<String, String> param : params) {
            body.addProperty(param.first, param.second);
        }

        UploadRequest request = new UploadRequest();
        request.name = "DeviceStatus";
        request.url = ApiConfig.resolveUrl(url);
        request.body = body.toString();
        // Device status is sent only in this run and is not kept for a restart.
        request.persistent = false;
        queueItem(request);
        transmitQueuedItems();
    }

    /**
     * A failed first entry stays at the head, so every later entry waits until the next
     * transmitQueuedItems call retries it.
     */
    private synchronized void transmitNext() {
        if (transmitting || queue.isEmpty()) {
            return;
        }
        transmitting = true;
        final UploadRequest request = queue.get(0);

        HttpConnectionOptions options = new HttpConnectionOptions();
        options.method = request.method != null ? request.method : "POST";
        options.contentType = "application/json";
        options.body = request.body != null ? request.body.getBytes(UTF8) : null;
        // When no matching token is held, getAuthHeaders returns null and the request goes out
        // without an Authorization header.
        List<HttpHeader> headers = request.requiresAuth ? ApiConfig.getAuthHeaders(request.authProviderId) : null;

        ServiceLocator.createDownloader(new DownloadCallback() {
            @Override
            public void onResponse(byte[] data, int statusCode, Map<String, String> responseHeaders, boolean fromCache) {
                // An error status counts as a failure just like a network error, so the entry
                // stays queued.
                onSent(request, !ResponseUtils.isError(statusCode), data);
            }

            @Override
            public void onFailure(Exception e) {
                onSent(request, false, null);
            }
        }).download(request.url, headers, options);
    }

    /**
     * Removes an accepted item and goes on with the next one; a failed item stays first in the
     * queue and transmission stops until the next transmitQueuedItems.
     */
    private void onSent(UploadRequest request, boolean success, byte[] result) {
        // The flag and the queue change under the lock, but the listener and the next send run
        // after the lock is released.
        synchronized (this) {
            transmitting = false;
            if (success) {
                queue.remove(request);
                saveQueue();
            }
        }
        if (request.listener != null) {
            if (success) {
                request.listener.onQueueItemComplete(request, result);
            } else {
                request.listener.onQueueItemFailed(request, result);
            }
        }
        if (success) {
            // Each success starts the next send; for example, three queued entries go out one
            // after another, with no further transmit calls needed.
            transmitNext();
        }
    }
}
