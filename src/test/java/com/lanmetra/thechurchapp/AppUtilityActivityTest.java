/*
 * Drives the app-key utility end to end under Robolectric against the stub server. The splash
 * screen leads to AppUtilityActivity, and an empty code launches a MainActivity that loads nothing
 * and can be cancelled. A typed code launches that app, and a later start of the utility shows the
 * code again. Utility mode is switched on before each test and reset after it, and the server is
 * stopped.
 */
package com.lanmetra.thechurchapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppUtilityActivityTest {
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        ApiConfig.setAppUtilityEnabled(true);
    }

    @After
    public void tearDown() {
        // Setting null after the test leaves the setting unset for later tests.
        ApiConfig.setAppUtilityEnabled(null);
        host.stop();
    }

    /**
     * True once the stub server has received a request for exactly this path.
     */
    private boolean answered(String path) {
        for (StubServer.Request request : host.server.requests()) {
            if (request.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void aTypedCodeLaunchesThatAppAndIsKept() throws Exception {
        Activity utility = host.follow(host.start(SplashActivity.class));
        assertTrue(utility instanceof AppUtilityActivity);
        EditText input = (EditText) utility.findViewById(R.id.utility_input);

        // An empty code launches no app: nothing loads, and Cancel closes it back to the utility.
        input.setText("");
        utility.findViewById(R.id.utility_submit).performClick();
        final MainActivity none = (MainActivity) host.follow(utility);
        // An empty code leaves an empty key segment in the setup path; waiting for that request
        // shows the launch reached the server before contentLoaded is checked.
        host.waitFor(() -> answered("/apps//setup"));
        AppHost.idle();
        assertFalse(none.contentLoaded);
        none.findViewById(R.id.loading_cancel_button).performClick();
        assertTrue(none.isFinishing());
        // After cancelling, the current instance still carries the default key.
        assertEquals(ApiConfig.APP_KEY, ApplicationInstance.getCurrentInstance().getAppKey());

        // Send on the keyboard launches the typed app.
        input.setText("gracechapel");
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // peek leaves the intent queued, so follow below still starts it.
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // The code typed in lower case arrives upper-cased as the appKey extra.
        assertEquals("GRACECHAPEL", launch.getStringExtra("appKey"));
        final MainActivity grace = (MainActivity) host.follow(utility);
        host.waitFor(() -> grace.contentLoaded);
        assertTrue(AppHost.screen(grace).contains("tab: Welcome (selected)"));

        // The next start of the utility shows the last code.
        Activity again = host.start(AppUtilityActivity.class);
        assertEquals("GRACECHAPEL", ((EditText) again.findViewById(R.id.utility_input)).getText().toString());
    }
}
