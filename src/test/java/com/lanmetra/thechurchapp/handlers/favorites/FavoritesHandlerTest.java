/*
 * Tests app favorites against the StubServer behind AppHost. It covers adding and removing the
 * open app through the overflow menu, and a refresh that takes the home app from the server and
 * sends queued resource updates. Tests get the APPS handler from the FavoritesManager singleton
 * and wait for its state to return to READY_FOR_ACTION after each server round trip. requests()
 * filters the server's recorded requests to one method under the favorites path so counts, paths
 * and bodies can be checked.
 */
package com.lanmetra.thechurchapp.handlers.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Gravity;
import android.view.MenuItem;

import com.lanmetra.stubserver.StubServer;
import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.Rows;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.dataObjects.ResourceRequestData;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.appMenu.AppMenuTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavoritesHandlerTest {
    /**
     * The path of the app's favorites collection; a single favorite's URL adds "/" and its id.
     */
    private static final String FAVORITES = "/apps/ECCLESIAHOLLYWOOD/favorites";
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private List<StubServer.Request> requests(String method) {
        // startsWith also counts requests to a single favorite's URL, such as DELETE or PATCH on
        // /favorites/<id>.
        return host.server.requests().stream().filter(r -> r.method.equals(method) && r.path.startsWith(FAVORITES)).collect(Collectors.toList());
    }

    /** The action bar's overflow menu as the activity builds it when it is opened. */
    private static MenuBuilder optionsMenu(MainActivity activity) {
        // Builds the menu by hand, calling create and then prepare, so the item's visibility and
        // title match the current favorite state. Each call makes a new menu, so changes show on
        // the next call.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void theOverflowItemAddsAndRemovesTheAppShownFromTheFavorites() throws Exception {
        // The side menu opens the youth app.
        MainActivity main = AppMenuTest.startApp(host);
        AppMenuTest.openDrawer(main);
        Rows.tap(host, main, "Ecclesia Youth");
        ((android.support.v4.widget.DrawerLayout) main.findViewById(R.id.main_drawer_layout)).closeDrawer(Gravity.START, false);
        AppHost.idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The started intent names the youth app by its key.
        assertEquals("ECCLESIAYOUTH", intent.getStringExtra("appKey"));
        final MainActivity youth = host.start(intent);
        host.waitFor(() -> youth.contentLoaded);
        final FavoritesHandler apps = FavoritesManager.getInstance().getHandler(FavoriteType.APPS);
        // The handler must finish loading favorites from the server before the menu can tell add
        // from remove.
        host.waitFor(() -> apps.state == FavoritesState.READY_FOR_ACTION);

        // Not a favorite yet: the item adds it.
        MenuItem item = optionsMenu(youth).findItem(R.id.menuitem_favorites_addremove);
        assertTrue(item.isVisible());
        assertEquals(youth.getString(R.string.favorites_action_add), item.getTitle().toString());
        optionsMenu(youth).performIdentifierAction(R.id.menuitem_favorites_addremove, 0);
        // Waits for all three: one POST recorded, the handler ready again, and the youth app now
        // counted as a favorite.
        host.waitFor(() -> requests("POST").size() == 1 && apps.state == FavoritesState.READY_FOR_ACTION && apps.hasResource(youthApp()));
        StubServer.Request post = requests("POST").get(0);
        assertEquals(FAVORITES, post.path);
        assertEquals("application/json", post.headers.get("Content-type"));
        // The POST body holds type app, the app key as resource_id, and is_home false.
        assertEquals("{\"type\":\"app\",\"resource_id\":\"ECCLESIAYOUTH\",\"is_home\":false}", post.body);
        assertEquals(String.format(youth.getString(R.string.favorites_item_added_format), "Ecclesia Youth"), ShadowToast.getTextOfLatestToast());

        // Now it is one: the item removes it, at the favorite's own URL.
        item = optionsMenu(youth).findItem(R.id.menuitem_favorites_addremove);
        assertEquals(youth.getString(R.string.favorites_action_remove), item.getTitle().toString());
        String sapId = null;
        // Finds the youth app's favorite row to get its sapId, the server id that the DELETE path
        // must use.
        for (Object row : apps.tableRows) {
            if (((AppHandler) ((com.lanmetra.thechurchapp.handlers.table.TableRow) row).getHandler()).appKey.equals("ECCLESIAYOUTH")) {
                sapId = ((com.lanmetra.thechurchapp.handlers.table.TableRow) row).sapId;
            }
        }
        optionsMenu(youth).performIdentifierAction(R.id.menuitem_favorites_addremove, 0);
        host.waitFor(() -> requests("DELETE").size() == 1 && apps.state == FavoritesState.READY_FOR_ACTION && !apps.hasResource(youthApp()));
        // The DELETE goes to the collection path plus that sapId.
        assertEquals(FAVORITES + "/" + sapId, requests("DELETE").get(0).path);
        assertEquals(String.format(youth.getString(R.string.favorites_item_removed_format), "Ecclesia Youth"), ShadowToast.getTextOfLatestToast());
    }

    private static AppHandler youthApp() {
        // hasResource is checked against the app handler registered for this key.
        return ApplicationInstance.getInstance("ECCLESIAYOUTH");
    }

    @Test
    public void aRefreshFollowsTheServersHomeAppAndSendsTheQueuedResourceUpdates() throws Exception {
        // Another device took the home mark off this app: with no home on the server, this app becomes it.
        FavoritesListAdapterTest.send("DELETE", host.server.url() + "apps/ECCLESIAHOLLYWOOD/favorites/fav-hollywood", "{}");
        AppMenuTest.startApp(host);
        final FavoritesHandler apps = FavoritesManager.getInstance().getHandler(FavoriteType.APPS);
        host.waitFor(() -> apps.state == FavoritesState.READY_FOR_ACTION);
        // The first GET asks only for app favorites through the filter[type]=app query.
        assertEquals("filter[type]=app", requests("GET").get(0).query);
        // With no home app left on the server, the app being shown becomes home.
        assertTrue(ApiConfig.isHomeApp(new AppHandler("ECCLESIAHOLLYWOOD")));

        // The kids app is made home elsewhere, and it was opened here: the next refresh takes the
        // new home and sends the queued update to the favorite.
        FavoritesListAdapterTest.send("PATCH", host.server.url() + "apps/ECCLESIAHOLLYWOOD/favorites/fav-kids", "{\"type\":\"app\",\"resource_id\":\"ECCLESIAKIDS\",\"is_home\":true}");
        ResourceRequestData opened = new ResourceRequestData();
        opened.resourceId = "ECCLESIAKIDS";
        opened.type = "app";
        opened.lastAccessedAt = "2026-12-20T10:00:00Z";
        // The queued update is not sent now; the following refresh sends it.
        apps.queueResourceRequest(opened);
        apps.refresh();
        host.waitFor(() -> requests("PATCH").size() == 2);
        // After the refresh, the home app follows the server to kids.
        assertTrue(ApiConfig.isHomeApp(new AppHandler("ECCLESIAKIDS")));
        StubServer.Request patch = requests("PATCH").get(1);
        assertEquals(FAVORITES + "/fav-kids", patch.path);
        // The PATCH body carries resource_id, type and last_accessed_at, in that order and without
        // is_home.
        assertEquals("{\"resource_id\":\"ECCLESIAKIDS\",\"type\":\"app\",\"last_accessed_at\":\"2026-12-20T10:00:00Z\"}", patch.body);
    }
}
