/*
 * Robolectric tests of the "Phone" handler. One taps the "Call the church office" row on the
 * sample app's more screen and checks the ACTION_DIAL intent it starts. The other sets PARAM and
 * NUMBER extras on handlers made with no feed URL and compares the tel: URI each one builds,
 * including the order of precedence between the two and the case with no number at all.
 */
package com.lanmetra.thechurchapp.handlers.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneHandlerTest {
    @Test
    public void callRowDialsTheDigitsOfTheNumber() throws Exception {
        AppHost host = new AppHost();
        try {
            Rows.tap(host, Rows.openMore(host), "Call the church office");

            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, intent.getAction());
            // Only the digits of the office number reach the tel: URI.
            assertEquals("tel:3235550142", intent.getDataString());
        } finally {
            host.stop();
        }
    }

    @Test
    public void numberComesFromTheFieldThenTheExtrasAndNoneGivesNoIntent() {
        // A <field> row: its <param> is the number; a "number" param goes first.
        NavigationHandler field = NavigationHandler.CreateHandler("Phone", (String) null);
        field.setExtra(PhoneHandler.PARAM, "555 0100");
        // Spaces are removed: "555 0100" becomes "tel:5550100".
        assertEquals("tel:5550100", field.getIntent(RuntimeEnvironment.getApplication()).getDataString());
        NavigationHandler both = NavigationHandler.CreateHandler("Phone", (String) null);
        both.setExtra(PhoneHandler.PARAM, "555 0100");
        both.setExtra(PhoneHandler.NUMBER, "555 0199");
        // When both are set, NUMBER wins: "555 0199" is dialled, not the PARAM value.
        assertEquals("tel:5550199", both.getIntent(RuntimeEnvironment.getApplication()).getDataString());
        NavigationHandler international = NavigationHandler.CreateHandler("Phone", (String) null);
        international.setExtra(PhoneHandler.NUMBER, "+44 20 7946 0958");
        // A leading "+" is kept while the spaces go: "+44 20 7946 0958" becomes
        // "tel:+442079460958".
        assertEquals("tel:+442079460958", international.getIntent(RuntimeEnvironment.getApplication()).getDataString());

        NavigationHandler none = NavigationHandler.CreateHandler("Phone", (String) null);
        assertNull(none.getIntent(RuntimeEnvironment.getApplication()));
        // navigate with no number starts nothing, and no intent is left in the shadow's queue.
        none.navigate(RuntimeEnvironment.getApplication());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
