/*
 * Robolectric test of the app detail screen reached from the directory's "About Grace Chapel"
 * entry. It follows the detail activity and waits until the pastor's name is on screen and the
 * icon image has been requested from the stub server. It then checks the texts taken from the
 * app's XML, the hidden description and artwork overlays, and that the start button opens Grace
 * Chapel's main activity showing its welcome content.
 */
package com.lanmetra.thechurchapp.handlers.appDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.Churches;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppDetailHandlerTest {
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
    public void detailShowsTheAppFromItsXmlAndStartLaunchesIt() throws Exception {
        Activity directory = Churches.open(host);
        Churches.tap(directory, "About Grace Chapel");
        final Activity detail = host.follow(directory);
        // Both conditions must hold, so the text fields are filled and the icon request has been
        // made before the visibility checks below run.
        host.waitFor(() -> AppHost.screen(detail).contains("Ruth Alvarez") && host.requested("/apps/GRACECHAPEL/images/icon.png"));

        List<String> screen = AppHost.screen(detail);
        assertTrue(screen.toString(), screen.containsAll(Arrays.asList("Grace Chapel", "Vine Street, Hollywood",
                "Wednesdays at 7 pm", "Pastor", "Ruth Alvarez", "Website", "Visit")));
        // The other fields take the description's place; a pre-rendered icon has no overlays.
        assertEquals(View.GONE, detail.findViewById(R.id.app_detail_description).getVisibility());
        // The icon is pre-rendered, so the shadow and shine overlays both stay GONE.
        assertEquals(View.GONE, detail.findViewById(R.id.app_detail_artwork_shadow).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.app_detail_artwork_shine).getVisibility());

        detail.findViewById(R.id.app_detail_start).performClick();
        final MainActivity grace = (MainActivity) host.follow(detail);
        host.waitFor(() -> grace.contentLoaded);
        screen = AppHost.screen(grace);
        // Either a Welcome title or a selected Welcome tab is accepted as a sign that Grace
        // Chapel's content loaded.
        assertTrue(screen.toString(), screen.contains("title: Grace Chapel Welcome") || screen.contains("tab: Welcome (selected)"));
    }
}
