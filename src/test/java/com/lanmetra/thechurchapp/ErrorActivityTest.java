/*
 * Runs the app under the television qualifier, where the splash leads to ErrorActivity showing the
 * phone-only message with its button not visible. It then starts ErrorActivity directly with
 * showDefaultRetryAction set. Its button must lead back to MainActivity with the News tab
 * selected.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class ErrorActivityTest {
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
    public void anUnsupportedDeviceGetsThePhoneOnlyErrorAndRetryRelaunchesTheApp() throws Exception {
        Activity error = host.follow(host.start(SplashActivity.class));
        assertTrue(error instanceof ErrorActivity);
        List<String> screen = AppHost.screen(error);
        assertTrue(screen.toString(), screen.contains(error.getString(R.string.error_phoneonly)));
        // Only VISIBLE fails this check; GONE and INVISIBLE both pass.
        assertTrue(screen.toString(), error.findViewById(R.id.button).getVisibility() != android.view.View.VISIBLE);

        // An error screen that offers the default retry relaunches the app from its button.
        Intent retry = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class);
        // With this extra set, the button's click starts MainActivity, which follow() then picks
        // up from the error screen.
        retry.putExtra("showDefaultRetryAction", true);
        Activity offer = host.start(retry);
        offer.findViewById(R.id.button).performClick();
        final MainActivity main = (MainActivity) host.follow(offer);
        host.waitFor(() -> main.contentLoaded);
        assertTrue(AppHost.screen(main).toString(), AppHost.screen(main).contains("tab: News (selected)"));
    }
}
