package com.lanmetra.thechurchapp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import com.lanmetra.thechurchapp.AppHost;
import com.lanmetra.thechurchapp.MainActivity;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Playing a served playlist: the sample app's Listen tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MediaPlaybackControllerTest {
    private AppHost host;

    @Before
    public void start() throws Exception {
        host = new AppHost();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theListenTabPlaysThePlaylistAndMovesOn() throws Exception {
        MainActivity main = MediaTestHost.openListenTab(host);
        MediaPlaybackController controller = MediaPlaybackController.getInstance();
        assertEquals(0, controller.getCurrentIndex());
        List<String> screen = AppHost.screen(main);
        System.out.println(screen);
        assertTrue(screen.contains("Morning Worship"));
        assertTrue(screen.contains("-00:02"));
        host.waitFor(() -> ((ImageView) main.findViewById(R.id.artwork)).getDrawable() != null);

        MediaTestHost.play(1200);
        System.out.println(AppHost.screen(main));
        assertTrue(AppHost.screen(main).contains("00:01"));

        MediaTestHost.play(1000);
        assertEquals(1, controller.getCurrentIndex());
        assertEquals(PlayerState.Started, controller.getState());
        System.out.println(AppHost.screen(main));
        assertTrue(AppHost.screen(main).contains("Evening Prayer"));
    }
}
