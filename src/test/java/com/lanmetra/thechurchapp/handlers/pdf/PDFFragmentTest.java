/*
 * Tests the PDF screen. A bulletin row in the More list downloads a file from the stub server into
 * the download directory. The launch button then passes that file to a PDF viewer through a
 * FileProvider content URI. setUp makes unhandled activity starts fail and empties FileProvider's
 * static root cache, so each test resolves URIs against its own folders. openBulletin is the
 * shared path, and the tests use it for a viewer being present and for no viewer. Two more cases
 * cover a file the server lacks and a handler that downloaded before its screen existed.
 */
package com.lanmetra.thechurchapp.handlers.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.View;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PDFFragmentTest {
    /**
     * The same relative path builds the download URL and finds the served copy on disk, and the
     * two are compared byte for byte.
     */
    private static final String BULLETIN = "apps/ECCLESIAHOLLYWOOD/files/bulletin.pdf";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // startActivity fails, as on a device, when no app takes the intent.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // FileProvider keeps its roots for the life of the process, but each test has a data
        // folder of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The cache field is static, so it is read with a null receiver. The map is then emptied,
        // and the next URI lookup rebuilds its roots from this test's folders.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Taps the bulletin row of the More list and waits for the download to finish. */
    private Activity openBulletin() throws Exception {
        Rows.tap(host, Rows.openMore(host), "This week's bulletin");
        // The row tap only records the activity start. The test reads that recorded intent and
        // starts the activity itself.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FragmentHostActivity.class.getName(), intent.getComponent().getClassName());
        final Activity activity = host.start(Rows.delivered(intent));
        // The launch button turns visible only once the download has finished, so this wait also
        // waits for the file.
        host.waitFor(() -> activity.findViewById(R.id.pdf_launch).getVisibility() == View.VISIBLE);
        return activity;
    }

    @Test
    public void bulletinDownloadsThenOpensInAPdfViewer() throws Exception {
        // The viewer is made to take VIEW of application/pdf content URIs. With checkActivities
        // on, the launch start succeeds only if the fragment's intent matches this filter.
        ComponentName viewer = new ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        filter.addDataScheme("content");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);

        Activity activity = openBulletin();
        // The first screen line is the title, and here it is the file's full URL.
        assertEquals("title: " + host.server.url() + BULLETIN, AppHost.screen(activity).get(0));
        assertEquals(View.GONE, activity.findViewById(R.id.pdf_downloading).getVisibility());

        activity.findViewById(R.id.pdf_launch).performClick();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The URI uses the app's provider authority and a downloads root. Its file name is the
        // handler's fixed TEMP_FILENAME, not the bulletin's own name.
        assertEquals("content://com.lanmetra.thechurchapp.ecclesiahollywood.provider/downloads/download.pdf", view.getDataString());
        // The read grant lets the viewer open the content URI.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] served = Files.readAllBytes(new File("stubs/server/content/" + BULLETIN).toPath());
        // The saved download matches the served file byte for byte.
        assertArrayEquals(served, Files.readAllBytes(new File(FileUtil.getDownloadDirectory(), PDFHandler.TEMP_FILENAME).toPath()));
        // Querying the URI through the provider must return the display name and a size equal to
        // the served length.
        try (Cursor cursor = activity.getContentResolver().query(view.getData(), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("download.pdf", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(served.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void noViewerOrAFailedDownload() throws Exception {
        Activity activity = openBulletin();
        // No viewer is registered in this test, so the start throws under checkActivities. The
        // fragment answers with the cannot-handle toast and finishes its activity.
        activity.findViewById(R.id.pdf_launch).performClick();
        assertEquals(activity.getString(R.string.error_cannot_handle_pdf), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The server has no file at this path, so the screen must show the default error text.
        final Activity missing = host.start(NavigationHandler.CreateHandler("pdf", host.server.url() + "apps/ECCLESIAHOLLYWOOD/files/missing.pdf")
                .getIntent(RuntimeEnvironment.getApplication()));
        final String error = missing.getString(R.string.error_default_text);
        host.waitFor(() -> AppHost.screen(missing).contains(error));
        // Nothing was started for the failed download, so the next recorded start is null.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aDownloadDoneBeforeItsScreenExistedShowsThere() throws Exception {
        // The handler downloads before any screen was asked of it, as a tab's page may.
        final PDFHandler handler = (PDFHandler) NavigationHandler.CreateHandler("pdf", host.server.url() + BULLETIN);
        // loadData runs before any fragment exists. hasData turns true once the download is done.
        handler.loadData();
        host.waitFor(handler::hasData);

        FragmentHostActivity.launch(handler.getFragment(), host.start(FragmentHostActivity.class));
        Activity activity = host.follow(null);
        // The button is checked with no wait, so the earlier finished download must show as soon
        // as the screen is built.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pdf_launch).getVisibility());
    }
}
