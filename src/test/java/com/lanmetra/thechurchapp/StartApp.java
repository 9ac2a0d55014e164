package com.lanmetra.thechurchapp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): serves the sample app with the stub server, starts the app at
 * its launcher activity and prints what the screen it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost host = new AppHost(Integer.getInteger("stub.port", 0));
        try {
            Activity activity = host.follow(host.start(SplashActivity.class));
            final MainActivity main = (MainActivity) activity;
            host.waitFor(() -> main.contentLoaded);
            Thread.sleep(500);
            AppHost.idle();
            System.out.println("== " + activity.getClass().getSimpleName());
            for (String line : AppHost.screen(activity)) {
                System.out.println(line);
            }
        } finally {
            host.stop();
        }
    }
}
