package com.beldario.appid903;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.beldario.appid903.activities.SearchGlActivity;
import com.beldario.appid903.activities.SplashActivity;
import com.beldario.appid903.start.StartActivity;
import com.beldario.appid903.testutil.Host;
import com.beldario.appid903.testutil.TestContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The start command of the README: starts the app from its launcher twice, as a user would, with
 * the content server stand-in running, and prints each screen it reaches and what it shows.
 * The first run goes through the start screen (data download), the second straight to the map.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void startTwice() throws Exception {
        Application app = Host.prepare();
        TestContentServer.installMainObb(app);
        assertEquals(Arrays.asList(SplashActivity.class, StartActivity.class, SearchGlActivity.class), launch(app, 1));
        assertEquals(Arrays.asList(SplashActivity.class, SearchGlActivity.class), launch(app, 2));
    }

    private static List<Class<?>> launch(Application app, int run) throws Exception {
        System.out.println("== start " + run);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        List<Class<?>> screens = new ArrayList<>();
        Activity screen = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        while (screen != null) {
            Activity shown = screen;
            screens.add(shown.getClass());
            Host.settle(() -> shown.isFinishing() || shown instanceof SearchGlActivity);
            System.out.println(Host.describe(shown));
            screen = shown instanceof SearchGlActivity ? null : Host.nextScreen();
        }
        return screens;
    }
}
