/*
 * Opens the photo gallery screen with a url extra that points at a gallery JSON and checks what
 * the screen shows. open readies the host through Host.prepare before Robolectric builds and fully
 * sets up the activity. One test pages through a two-picture gallery and opens a picture's licence
 * dialog; the other loads a gallery that cannot be read and waits for the error toast.
 */
package com.beldario.appid903.activities;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The photos of a place: the gallery from the content server, each picture's author and licence. */
@RunWith(RobolectricTestRunner.class)
public class PhotosActivityTest {

    /**
     * The gallery argument is a path under the gallery folder, such as 903/101.json; it is
     * appended to the url the screen loads from.
     */
    private static PhotosActivity open(String gallery) throws Exception {
        Host.prepare();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotosActivity.class)
                .putExtra("url", "http://maps.example/files/gallery/" + gallery);
        return Robolectric.buildActivity(PhotosActivity.class, intent).setup().get();
    }

    @Test
    public void galleryShowsThePicturesWithTheirAuthorAndLicence() throws Exception {
        PhotosActivity photos = open("903/101.json");
        // The screen text starts with the page counter 1/2 and the author line; Host.describe is
        // the failure message, so a mismatch prints what was on screen.
        assertTrue(Host.describe(photos), MapScreen.shows(photos, "[1/2, Photo: City Guide"));
        ImageView picture = photos.findViewById(R.id.pic_fragment_iv);
        // The picture loads in the background, so the test waits while time passes until the image
        // view holds a drawable.
        assertTrue(MapScreen.whileTimePasses(() -> picture.getDrawable() != null));
        ((ViewPager) photos.findViewById(R.id.gallery_activity_pager)).setCurrentItem(1);
        // Moving the pager to index 1 must update the counter to 2/2.
        assertTrue(MapScreen.shows(photos, "[2/2, "));

        // Tapping the owner line opens a dialog, read back as the latest dialog shown.
        photos.findViewById(R.id.pic_fragment_owner).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Author: City Guide", text(info, R.id.license_imageview_alert_author));
        assertEquals("Licence: CC BY-SA 4.0", text(info, R.id.license_imageview_alert_license));
        assertEquals("Original photo", text(info, R.id.license_imageview_alert_link));
    }

    @Test
    public void galleryThatCanNotBeLoadedShowsANetworkError() throws Exception {
        PhotosActivity photos = open("904/101.json");
        // The 904 gallery fails to load, and the screen reports this with a toast; settle waits
        // until that toast is the latest one.
        assertTrue(Host.settle(() -> "Network error".equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * The id must name a TextView inside the dialog, or the cast fails.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
