/*
 * Checks that the More list's "Visit our website" row, an external-style browser item, hands its
 * page to the system viewer instead of an app activity. The started intent is ACTION_VIEW with the
 * about page on the host's server as its data and FLAG_ACTIVITY_NEW_TASK set.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.Rows;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrowserHandlerTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void externalStyleOpensThePageInTheViewer() throws Exception {
        Rows.tap(host, Rows.openMore(host), "Visit our website");

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // With no component set, the system picks the app that shows the URL.
        assertNull(intent.getComponent());
        assertEquals(host.server.url() + "apps/ECCLESIAHOLLYWOOD/pages/about.html", intent.getDataString());
        // The flag is tested with a bit mask because other flags may be set too.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
