/*
 * Exercises AsyncDataUploader's persistent queue against a MockWebServer. A failed item stays at
 * the head of the queue, which is saved in the app's preferences under async_data_uploader_queue.
 * Later transmits send the saved items in queue order and empty the queue; these are fired 30
 * seconds after start, when the network returns, or by an explicit call. The first test runs
 * inside a started app and switches the server between accepting, answering 500 and dropping
 * connections through trouble. The second works on the uploader alone and clears its static
 * instance through reflection to act like a new process reading the saved queue. Dispatcher
 * threads write the shared lists, hence the synchronized lists and the volatile mode fields.
 */
package com.lanmetra.thechurchapp.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonParser;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.SplashActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.util.NetworkStateMonitorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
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
    /** 0: the server accepts, 1: it answers 500, 2: the connection drops (offline). */
    private volatile int trouble;
    /**
     * Bodies of every request the dispatcher read while it was not dropping connections.
     */
    private final List<String> tried = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Bodies the server answered with success, in order of arrival.
     */
    private final List<String> accepted = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Bodies whose listener reported onQueueItemFailed.
     */
    private final List<String> failed = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void failedUploadsWaitAndGoOutInOrderAfterTheStartAndOnReconnect() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // In offline mode nothing is recorded: the connection drops after the request is
                // read, so the uploader sees a network failure.
                if (trouble == 2) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                String id = request.getBody().readUtf8();
                tried.add(id);
                if (trouble == 1) {
                    return new MockResponse().setResponseCode(500);
                }
                accepted.add(id);
                return new MockResponse().setBody("{}");
            }
        });
        server.start();
        AppHost host = new AppHost();
        try {
            final MainActivity main = (MainActivity) host.follow(host.start(SplashActivity.class));
            host.waitFor(() -> main.contentLoaded);

            // Queued while the server fails: the first stays at the head and is tried again.
            trouble = 1;
            queue(server, "a");
            host.waitFor(() -> failed.size() == 1);
            // Queuing b transmits again, but a is still at the head, so the server sees a a second
            // time and b is not tried while a keeps failing.
            queue(server, "b");
            host.waitFor(() -> failed.size() == 2);
            // Both attempts were for a: transmission stops at the first head item that fails.
            assertEquals(Arrays.asList("a", "a"), tried);
            String saved = TheChurchApp.getPreferences().getString("async_data_uploader_queue", "");
            // The saved JSON queue must hold both items with a before b; indexOf > 0 also requires
            // that a is not at the very start of the string.
            assertTrue(saved, saved.indexOf("\"a\"") > 0 && saved.indexOf("\"b\"") > saved.indexOf("\"a\""));

            // 30 s after the app started they go out in order and leave the queue.
            trouble = 0;
            // Advancing the main looper by 30 seconds fires the delayed transmit that was
            // scheduled when the app started.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            // The stored queue reads as the literal "[]" once every item has been sent and
            // removed.
            host.waitFor(() -> "[]".equals(TheChurchApp.getPreferences().getString("async_data_uploader_queue", "")));
            assertEquals(Arrays.asList("a", "b"), accepted);

            // Offline, an upload waits for the network to come back.
            trouble = 2;
            NetworkStateMonitorTest.network(false);
            queue(server, "c");
            // c's attempt fails because the connection drops, which brings the failure count to 3.
            host.waitFor(() -> failed.size() == 3);
            trouble = 0;
            NetworkStateMonitorTest.network(true);
            // Two seconds of main-looper time let the transmit scheduled on reconnect run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            host.waitFor(() -> "[]".equals(TheChurchApp.getPreferences().getString("async_data_uploader_queue", "")));
            // c is accepted only after the network returns, and after a and b.
            assertEquals(Arrays.asList("a", "b", "c"), accepted);
        } finally {
            host.stop();
            server.shutdown();
        }
    }

    /** Queues an upload as the app's callers do, noting when an attempt fails. */
    private void queue(MockWebServer server, String id) {
        // Set up as the app's own callers do it; method is left unset here.
        AsyncDataUploader.UploadRequest request = new AsyncDataUploader.UploadRequest();
        request.name = "Test";
        request.url = server.url("/metrics").toString();
        request.body = id;
        request.listener = new AsyncDataUploader.UploadRequest.UploadListener() {
            @Override
            public void onQueueItemComplete(AsyncDataUploader.UploadRequest item, byte[] result) {
            }

            @Override
            public void onQueueItemFailed(AsyncDataUploader.UploadRequest item, byte[] result) {
                failed.add(item.body);
            }
        };
        AsyncDataUploader.getInstance().queueItem(request);
        // queueItem only stores the item; transmitQueuedItems starts the sending, and AppHost.idle
        // lets the pending work run.
        AsyncDataUploader.transmitQueuedItems();
        AppHost.idle();
    }

    /** How the server answers: a status, or 0 to drop the connection. */
    private volatile int answer = 500;
    /**
     * Guarded by its own monitor, because dispatcher threads add to it while the test takes from
     * it.
     */
    private final List<String> received = new ArrayList<>();

    @Test
    public void anItemThatFailsIsKeptAcrossARestartAndSentAgainInOrder() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (received) {
                    // Each request is recorded as method, path and the body's "v" value, for
                    // example "PUT /settings a".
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
            // take returns what has arrived and clears it, so later assertions see only new
            // requests.
            assertEquals(Arrays.asList("PUT /settings a"), take());
            AsyncDataUploader.getInstance().queueItem(request(server, "b", outcomes));
            // An answer of 0 drops the connection on the next attempt.
            answer = 0;
            AsyncDataUploader.transmitQueuedItems();
            host.waitFor(() -> outcomes.size() == 2);
            // Both outcomes are for a: b waits behind a and is never reported.
            assertEquals(Arrays.asList("failed a", "failed a"), outcomes);
            // Compared as a set so that repeated requests for a count once, while b must not
            // appear at all.
            assertEquals(Collections.singleton("PUT /settings a"), new HashSet<>(take()));

            // A new process reads the saved queue (the listeners are gone) and sends A, then B.
            Field instance = AsyncDataUploader.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // From here on every request gets a 200.
            answer = 200;
            // Nothing is queued on the new instance, so this transmit sends only what was restored
            // from storage.
            AsyncDataUploader.transmitQueuedItems();
            // The test waits on received rather than outcomes, because the restored items have no
            // listeners to report to.
            host.waitFor(() -> received.size() == 2);
            assertEquals(Arrays.asList("PUT /settings a", "PUT /settings b"), take());

            // Sent items have left the queue: the next transmit sends C only.
            AsyncDataUploader.getInstance().queueItem(request(server, "c", outcomes));
            AsyncDataUploader.transmitQueuedItems();
            host.waitFor(() -> outcomes.size() == 3);
            // After the restart only c has a listener, so its completion is the third outcome.
            assertEquals("complete c", outcomes.get(2));
            // Only c reaches the server, which shows that a and b were removed once they were
            // sent.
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
        // The name is built from the value; the dispatcher ignores it.
        request.name = "Settings_" + value;
        request.url = server.url("/settings").toString();
        request.method = "PUT";
        // The body is JSON so that the dispatcher can read back its "v".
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
