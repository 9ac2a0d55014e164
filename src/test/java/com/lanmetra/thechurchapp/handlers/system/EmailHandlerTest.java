/*
 * Robolectric tests of the "Email" handler. One taps the "Email the pastor" row on the sample
 * app's more screen and checks the intent it starts. The other builds handlers with no feed URL
 * and sets extras: address, subject and body, or a lone PARAM as the address, or nothing at all.
 * The helper message asserts that an intent is a chooser titled "Send email" and returns the
 * ACTION_SEND intent inside it, so both tests check the same wrapper.
 */
package com.lanmetra.thechurchapp.handlers.system;

import static org.junit.Assert.assertArrayEquals;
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
public class EmailHandlerTest {
    /**
     * Fails the test unless the chooser has the expected action and title; the returned intent is
     * the one a mail app would receive.
     */
    private static Intent message(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send email", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void emailRowOffersTheMessageToAMailApp() throws Exception {
        AppHost host = new AppHost();
        try {
            // Rows.openMore opens the sample app's more screen, and the row is tapped by its
            // title.
            Rows.tap(host, Rows.openMore(host), "Email the pastor");

            Intent send = message(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            // EXTRA_EMAIL holds an array with exactly one address.
            assertArrayEquals(new String[]{"pastor@ecclesiahollywood.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Prayer request", send.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Pastor Ana, please pray for", send.getStringExtra(Intent.EXTRA_TEXT));
            // The type is the string "plain/text" as the handler sets it, not "text/plain".
            assertEquals("plain/text", send.getType());
        } finally {
            host.stop();
        }
    }

    @Test
    public void extrasFillWhatTheFieldsLackAndNoAddressGivesNoIntent() {
        // With no feed URL, the address, subject and body come only from the extras set below.
        NavigationHandler extras = NavigationHandler.CreateHandler("Email", (String) null);
        extras.setExtra(EmailHandler.ADDRESS, "office@ecclesiahollywood.example");
        extras.setExtra(EmailHandler.SUBJECT, "Hello");
        extras.setExtra(EmailHandler.BODY, "Hi there");
        Intent send = message(extras.getIntent(RuntimeEnvironment.getApplication()));
        assertArrayEquals(new String[]{"office@ecclesiahollywood.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hello", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hi there", send.getStringExtra(Intent.EXTRA_TEXT));

        // A <field> row gives the address as its <param>.
        NavigationHandler field = NavigationHandler.CreateHandler("Email", (String) null);
        // Only PARAM is set, and it alone becomes the address.
        field.setExtra(EmailHandler.PARAM, "youth@ecclesiahollywood.example");
        assertArrayEquals(new String[]{"youth@ecclesiahollywood.example"},
                message(field.getIntent(RuntimeEnvironment.getApplication())).getStringArrayExtra(Intent.EXTRA_EMAIL));

        // A handler with no address returns a null intent instead of an empty message.
        assertNull(NavigationHandler.CreateHandler("Email", (String) null).getIntent(RuntimeEnvironment.getApplication()));
    }
}
