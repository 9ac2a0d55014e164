/*
 * Tests the Gson setup from NavigationHandler.createBaseGsonBuilder, where the JSON "type" key
 * picks the concrete handler class. It also tests that handlers nested in a handler's
 * backNavigation survive both toJson/parseJson and a Parcel. assertRestored holds the checks
 * shared by both round trips, so JSON and Parcel must restore the same subclasses, browser style
 * and fields.
 */
package com.lanmetra.thechurchapp.handlers.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.google.gson.Gson;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.browser.BrowserHandler;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationHandlerAdapterTest {

    @Test
    public void theTypeKeyPicksTheHandlerClass() {
        // The builder comes from a plain handler instance, and the adapter it registers reads the
        // type key.
        Gson gson = new NavigationHandler().createBaseGsonBuilder().create();

        // A type of "audio 2" gives a PlaylistHandler that keeps the full string as its name and
        // url as its feed source.
        NavigationHandler audio = gson.fromJson("{\"type\":\"audio 2\",\"url\":\"http://h/a.xml\"}", NavigationHandler.class);
        assertSame(PlaylistHandler.class, audio.getClass());
        assertEquals("audio 2", audio.getHandlerName());
        assertEquals("http://h/a.xml", audio.getFeedSource());

        // The style the name gives stays when the object has none.
        BrowserHandler external = (BrowserHandler) gson.fromJson("{\"type\":\"ExternalBrowser\",\"contentUrl\":\"http://h/x.html\"}", NavigationHandler.class);
        assertSame(FragmentHostActivity.class, external.getTargetActivityClass());
        assertEquals("http://h/x.html", external.getContentUri().toString());

        // An unknown type reads as a plain handler that keeps the name.
        NavigationHandler unknown = gson.fromJson("{\"type\":\"podcast\",\"url\":\"http://h/p.xml\"}", NavigationHandler.class);
        // Unlike CreateHandler, which returns null for "podcast", the adapter yields a base
        // NavigationHandler here.
        assertSame(NavigationHandler.class, unknown.getClass());
        assertEquals("podcast", unknown.getHandlerName());
        assertEquals("http://h/p.xml", unknown.getFeedSource());

        // A field declared as ContentHandler takes content handlers only.
        assertSame(BrowserContentHandler.class, gson.fromJson("{\"type\":\"BrowserContent\"}", ContentHandler.class).getClass());
        assertNull(gson.fromJson("{\"type\":\"list\",\"url\":\"http://h/l.json\"}", ContentHandler.class));
    }

    @Test
    public void handlersInAHandlerComeBackFromJsonAndFromAParcel() {
        NavigationHandler holder = new NavigationHandler();
        // The list is filled through CreateHandler, so a round trip must rebuild each subclass,
        // not just base handlers.
        holder.backNavigation = new NavigationHandler.BackNavigation();
        holder.backNavigation.add(NavigationHandler.CreateHandler("externalBrowser", "http://h/x.html"));
        holder.backNavigation.add(NavigationHandler.CreateHandler("audio 3", "http://h/a.xml"));

        NavigationHandler fromJson = new NavigationHandler();
        fromJson.parseJson(holder.toJson());
        assertRestored(fromJson);

        Parcel parcel = Parcel.obtain();
        holder.writeToParcel(parcel, 0);
        // Rewinds the parcel to its start; without this, createFromParcel would read from the end
        // of the written data.
        parcel.setDataPosition(0);
        assertRestored(NavigationHandler.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    private static void assertRestored(NavigationHandler holder) {
        assertEquals(2, holder.backNavigation.size());
        BrowserHandler external = (BrowserHandler) holder.backNavigation.get(0);
        assertSame(FragmentHostActivity.class, external.getTargetActivityClass());
        assertEquals("http://h/x.html", external.getContentUri().toString());
        // With two entries, the last handler is the audio one added second.
        PlaylistHandler audio = (PlaylistHandler) holder.backNavigation.getLastNavigationHandler();
        assertEquals("audio 3", audio.getHandlerName());
        // The restored type is PlayAudio, the same HandlerType that CreateHandler set for an audio
        // name.
        assertSame(HandlerType.PlayAudio, audio.type);
        assertEquals("http://h/a.xml", audio.getFeedSource());
    }
}
