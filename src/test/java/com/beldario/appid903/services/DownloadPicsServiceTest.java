/*
 * Runs DownloadPicsService synchronously for three point ids, 101, 401 and 999. It checks that the
 * pictures land in the maps folder under pics/903, named by id with .jpg. Only 101 and 401 get a
 * file, and the folder ends up holding exactly those two.
 */
package com.beldario.appid903.services;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadPicsServiceTest {

    /** The pictures of the points the map screen names land where the markers are drawn from. */
    @Test
    public void savesThePicturesOfTheNamedPoints() throws Exception {
        Host.installCity();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildIntentService(DownloadPicsService.class, new Intent(app, DownloadPicsService.class)
                .putStringArrayListExtra("server_ids", new ArrayList<>(Arrays.asList("101", "401", "999"))))
                .create().handleIntent();

        File pics = new File(new Helper(app).getMobotexFolder() + "pics/903");
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Bounds-only decoding reads the picture's size without loading its pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(pics, "101.jpg").getPath(), size);
        // The stored picture for 101 is 160 pixels wide.
        assertEquals(160, size.outWidth);
        assertTrue(new File(pics, "401.jpg").isFile());
        assertFalse(new File(pics, "999.jpg").exists());
        // Exactly two entries: nothing is written for 999, and there are no other files.
        assertEquals(2, pics.list().length);
    }
}
