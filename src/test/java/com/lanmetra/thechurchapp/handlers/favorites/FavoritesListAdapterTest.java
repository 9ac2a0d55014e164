/*
 * Robolectric test that starts the sample app and reads the favorites drawer row by row. A second
 * client then posts a new favorite app straight to the stub server, and the test checks that
 * refreshing the apps handler adds it to the list. send makes that one request, and rows turns
 * each adapter row into text, marking the home badge.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.widgets.appMenu.AppMenuTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoritesListAdapterTest {

    /** What another device does on the server: one request with a JSON body. */
    static void send(String method, String url, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The request always goes out as POST, and the requested verb rides in the
        // X-HTTP-Method-Override header for the server to read.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("X-HTTP-Method-Override", method);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        // Reading the response code waits for the server's answer before the test goes on. The
        // code itself is not checked, so a rejected request only shows up as a later assertion
        // failure.
        connection.getResponseCode();
        connection.disconnect();
    }

    /** Each row of the list as its adapter draws it: the name, with "(home)" when badged. */
    private static List<String> rows(ListView list) {
        // The ListView hands back a HeaderViewListAdapter, so the FavoritesListAdapter is
        // unwrapped and rows are read from it. Header and footer views of the list are therefore
        // not in the result, while the FAVORITES row is.
        FavoritesListAdapter<?> adapter = (FavoritesListAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row for each position, so no
            // recycled view carries state over from another row.
            View row = adapter.getView(i, null, list);
            String name = AppMenuTest.texts(row).get(0);
            // The first text in the row is taken as its name. The suffix is added only when
            // home_indicator is VISIBLE, so INVISIBLE and GONE both count as not home.
            rows.add(row.findViewById(R.id.home_indicator).getVisibility() == View.VISIBLE ? name + " (home)" : name);
        }
        return rows;
    }

    @Test
    public void theDrawerListsTheServersFavoriteAppsAndReloadsWhenTheyAreRefreshed() throws Exception {
        AppHost host = new AppHost();
        try {
            MainActivity main = AppMenuTest.startApp(host);
            ListView list = (ListView) main.findViewById(R.id.favorites_list);

            // Search is off in the sample app: the list starts with its "FAVORITES" row.
            assertEquals(Arrays.asList("FAVORITES", "Ecclesia Hollywood (home)", "Ecclesia Kids"), rows(list));

            // Another device adds an app; the next refresh brings it into the list.
            send("POST", host.server.url() + "apps/ECCLESIAHOLLYWOOD/favorites", "{\"type\":\"app\",\"resource_id\":\"ECCLESIAYOUTH\",\"is_home\":false}");
            // The handler is fetched from the shared FavoritesManager, the same one the drawer's
            // adapter draws from.
            final FavoritesHandler apps = FavoritesManager.getInstance().getHandler(FavoriteType.APPS);
            apps.refresh();
            // The test does not assume refresh has finished on return: it waits for the handler's
            // state to reach READY_FOR_ACTION, then idle runs the queued main-thread work so the
            // list redraws before rows reads it.
            host.waitFor(() -> apps.state == FavoritesState.READY_FOR_ACTION);
            AppHost.idle();
            assertEquals(Arrays.asList("FAVORITES", "Ecclesia Hollywood (home)", "Ecclesia Kids", "ECCLESIAYOUTH"), rows(list));
        } finally {
            // host.stop runs in finally so the host is stopped even when an assertion fails.
            host.stop();
        }
    }
}
