/*
 * Checks that the side-menu showcase appears once the app has started and that its halo covers the
 * menu button. It also checks that dismissing it records a preference that keeps it from showing
 * on the next start. Two AppHosts run one after the other, each stopped in its own finally block,
 * so the second start sees the preference the first one wrote.
 */
package com.lanmetra.util.trigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.widgets.appMenu.AppMenuTest;
import com.lanmetra.widgets.showcase.ShowcaseDialog;
import com.lanmetra.widgets.showcase.ShowcaseHaloView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TriggerManagerTest {

    private static ShowcaseDialog showcase(MainActivity main) {
        // Looks the dialog up by its fragment tag; null when no showcase is shown.
        return (ShowcaseDialog) main.getSupportFragmentManager().findFragmentByTag("ShowcaseDialog");
    }

    @Test
    public void theSideMenuButtonIsShowcasedOnceUntilDismissed() throws Exception {
        AppHost host = new AppHost();
        try {
            // After the first favorites load, the registered side menu button is pointed out.
            final MainActivity main = AppMenuTest.startApp(host);
            // Both checks are needed, since the fragment is found before its view has been
            // created.
            host.waitFor(() -> showcase(main) != null && showcase(main).getView() != null);
            ShowcaseDialog dialog = showcase(main);
            View content = dialog.getDialog().getWindow().getDecorView();
            // Runs the dialog's enter animation before its texts and halo are read.
            AppMenuTest.animate(content);
            assertEquals(Arrays.asList(main.getString(R.string.showcase_sidemenu_title), main.getString(R.string.showcase_sidemenu_body),
                    main.getString(R.string.showcase_dismiss)), AppMenuTest.texts(dialog.getView()));
            View button = main.findViewById(R.id.app_menu_button);
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            Rect halo = ((ShowcaseHaloView) dialog.getView().findViewById(R.id.halo)).targetRect;
            // The halo's target is the button's on-screen rectangle, its location plus its width
            // and height.
            assertEquals(new Rect(at[0], at[1], at[0] + button.getWidth(), at[1] + button.getHeight()), halo);

            // Dismissed, it is recorded and gone.
            dialog.getView().findViewById(R.id.button).performClick();
            // The exit animation has to run before the fragment is removed and the handler
            // cleared.
            AppMenuTest.animate(content);
            assertNull(showcase(main));
            assertNull(ApplicationInstance.getRootInstance().activeShowcaseHandler);
            assertTrue(TheChurchApp.getPreferences().getBoolean("showcase_dismissed_SIDEMENU", false));
        } finally {
            host.stop();
        }

        // The next start does not show it again.
        AppHost again = new AppHost();
        try {
            final MainActivity main = AppMenuTest.startApp(again);
            // Half a second of main-looper time lets a showcase that would follow the start appear
            // before it is checked for absence.
            AppMenuTest.settle();
            assertNull(showcase(main));
        } finally {
            again.stop();
        }
    }
}
