package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class AsyncDataUploaderTest {
    /** How the server answers: a status, or 0 to drop the connection. */
    private volatile int answer = 500;
    private final List<String> received = new ArrayList<>();

    @Test
    public void anItemThatFailsIsKeptAcrossARestartAndSentAgainInOrder() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (received) {
                    received.add(request.getMethod() + " " + request.getPath() + " " + new JsonParser().parse(request.getBody().readUtf8()).getAsJsonObject().get("v").getAsString());
                }
                return answer == 0 ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
                        : new MockResponse().setResponseCode(answer);
            }
        });
        server.start();
        try {
            AppHost host = new AppHost(server.url("/").toString());
            final List<String> outcomes = new ArrayList<>();

            // A fails with an error status, and again with a dropped connection after B is queued.
            AsyncDataUploader.getInstance().queueItem(request(server, "a", outcomes));
            AsyncDataUploader.transmitQueuedItems();
            host.waitFor(() -> outcomes.size() == 1);
            assertEquals(Arrays.asList("PUT /settings a"), take());
            AsyncDataUploader.getInstance().queueItem(request(server, "b", outcomes));
            answer = 0;
            AsyncDataUploader.transmitQueuedItems();
            host.waitFor(() -> outcomes.size() == 2);
            assertEquals(Arrays.asList("failed a", "failed a"), outcomes);
            assertEquals(Collections.singleton("PUT /settings a"), new HashSet<>(take()));

            // A new process reads the saved queue (the listeners are gone) and sends A, then B.
            Field instance = AsyncDataUploader.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            answer = 200;
            AsyncDataUploader.transmitQueuedItems();
            host.waitFor(() -> received.size() == 2);
            assertEquals(Arrays.asList("PUT /settings a", "PUT /settings b"), take());

            // Sent items have left the queue: the next transmit sends C only.
            AsyncDataUploader.getInstance().queueItem(request(server, "c", outcomes));
            AsyncDataUploader.transmitQueuedItems();
            host.waitFor(() -> outcomes.size() == 3);
            assertEquals("complete c", outcomes.get(2));
            assertEquals(Arrays.asList("PUT /settings c"), take());
        } finally {
            server.shutdown();
        }
    }

    /** The requests the server got since the last call: method, path and the "v" of the body. */
    private List<String> take() {
        synchronized (received) {
            List<String> taken = new ArrayList<>(received);
            received.clear();
            return taken;
        }
    }

    private static AsyncDataUploader.UploadRequest request(MockWebServer server, final String value, final List<String> outcomes) {
        AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
        request.name = "Settings_" + value;
        request.url = server.url("/settings").toString();
        request.method = "PUT";
        request.body = "{\"v\":\"" + value + "\"}";
        request.listener = new AsyncDataUploader.UploadRequest.UploadListener() {
            @Override
            public void onQueueItemComplete(AsyncDataUploader.UploadRequest item, byte[] result) {
                outcomes.add("complete " + value);
            }

            @Override
            public void onQueueItemFailed(AsyncDataUploader.UploadRequest item, byte[] result) {
                outcomes.add("failed " + value);
            }
        };
        return request;
    }
}
