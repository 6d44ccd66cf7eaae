/*
 * Runs the map screen's offline-map download on a device that has the city's data but no map.
 * Pressing Download and accepting the mobile-network dialog queues the transfer. The finished
 * download starts the unzip service, which the test runs by hand, and the map then opens. Other
 * tests cover cancelling, a failed transfer, a zip whose entry points outside its folder, a zip
 * finished while the app was closed, and the network types of a queued request.
 */
package com.beldario.appid903.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.beldario.appid903.R;
import com.beldario.appid903.helper.DownloadHelper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.map_module.UnZipService;
import com.beldario.appid903.testutil.DownloadManagerHost;
import com.beldario.appid903.testutil.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.oscim.android.MapView;
import org.oscim.layers.marker.ItemizedLayer;
import org.oscim.map.Map;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline map downloaded from the content server, unpacked and opened by the map screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    /**
     * Set by openWithoutMap or Host.prepare at the start of each test, and used for its shadows
     * and preferences.
     */
    private Application app;

    @Test
    public void downloadsUnpacksAndOpensTheMap() throws Exception {
        SearchGlActivity screen = openWithoutMap();
        View downloadBar = screen.findViewById(R.id.open_gl_download_toolbar);
        assertEquals(View.VISIBLE, downloadBar.getVisibility());
        assertEquals(screen.getString(R.string.wiki_download), screen.downloadButton.getText().toString());

        startDownload(screen);
        // A one-element array lets the lambda keep the intent it took, since a lambda can't assign
        // a local variable.
        Intent[] unzip = new Intent[1];
        // getNextStartedService removes the intent it returns, so each poll moves on through the
        // started services until the unzip service turns up.
        assertTrue(Host.settle(() -> (unzip[0] = shadowOf(app).getNextStartedService()) != null
                && new ComponentName(app, UnZipService.class).equals(unzip[0].getComponent())));
        // Robolectric records started services without running them, so the unzip service is built
        // and its intent is handled here.
        Robolectric.buildIntentService(UnZipService.class, unzip[0]).create().handleIntent();
        Host.settle(() -> downloadBar.getVisibility() == View.GONE);

        assertEquals(View.GONE, downloadBar.getVisibility());
        Map map = Host.find(screen.getWindow().getDecorView(), MapView.class).map();
        assertNotNull(map.getTileSource());
        assertTrue(map.layers().get(0) instanceof ItemizedLayer);
    }

    /** A cancelled or failed transfer puts the download button back; a broken zip is not unpacked. */
    @Test
    public void cancelledOrFailedDownloadAndBrokenZip() throws Exception {
        SearchGlActivity screen = openWithoutMap();
        startDownload(screen);
        // While the transfer runs, the same button reads Cancel with a percentage; nothing has
        // arrived yet, so it shows 0%.
        assertEquals(screen.getString(R.string.default_cancel) + " (0%)", screen.downloadButton.getText().toString());
        screen.downloadButton.performClick();
        assertEquals(screen.getString(R.string.wiki_download), screen.downloadButton.getText().toString());
        // After the cancel, no download may reach completion.
        assertEquals(0, DownloadManagerHost.completeDownloads(app));

        MyPreferencesManager preferences = new MyPreferencesManager(app);
        String url = preferences.loadStringPreferences("offline_map_url");
        // Changes the file name in the stored URL so the transfer fails; the screen answers with
        // the no-free-disk-space toast and resets the button.
        preferences.saveStringPreferences("offline_map_url", url.replace(".zip", "-gone.zip"));
        startDownload(screen);
        Host.settle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.no_free_disk_space), ShadowToast.getTextOfLatestToast());
        assertEquals(screen.getString(R.string.wiki_download), screen.downloadButton.getText().toString());

        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offlineMap903.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // An entry name starting with ../ would land above the unpack folder if its path were
            // used as it stands.
            out.putNextEntry(new ZipEntry("../outside.map"));
        }
        Robolectric.buildIntentService(UnZipService.class, new Intent().putExtra("mapFileName", "offlineMap903"))
                .create().handleIntent();
        // The broken zip is deleted and nothing is written outside its folder. The service's
        // entryName holds the error text, and the map stays without a tile source.
        assertFalse(zip.exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.map").exists());
        assertEquals("Unzip error. No free space.", UnZipService.entryName);
        assertNull(Host.find(screen.getWindow().getDecorView(), MapView.class).map().getTileSource());
    }

    /** A map zip downloaded before the app was closed is unpacked when the map screen comes back. */
    @Test
    public void resumeUnpacksAFinishedDownload() throws Exception {
        openWithoutMap();
        String url = new MyPreferencesManager(app).loadStringPreferences("offline_map_url").replace(".zip", "-v3.zip");
        // Fetches the zip straight into Downloads, as if the transfer had ended while the app was
        // not running.
        DownloadManagerHost.fetch(Settings.url(url),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "offlineMap903.zip"));
        SearchGlActivity screen = Robolectric.buildActivity(SearchGlActivity.class).setup().get();
        Map map = Host.find(screen.getWindow().getDecorView(), MapView.class).map();
        // The new screen is expected to find and unpack the zip on its own and then load the map.
        assertTrue(Host.settle(() -> map.getTileSource() != null));
        assertEquals(View.GONE, screen.findViewById(R.id.open_gl_download_toolbar).getVisibility());
    }

    /** A download that its caller allows on any network is queued for any network, and is under way. */
    @Test
    public void anyNetworkDownloadIsNotHeldToWifi() throws Exception {
        app = Host.prepare();
        DownloadHelper helper = new DownloadHelper(Robolectric.buildActivity(Activity.class).setup().get());
        // The last argument is false, and the test expects the request to be started and under
        // way.
        assertTrue(helper.beginDownload(1024, Settings.url(Settings.MAIN_URL + "/map.zip"), "map.zip", DownloadHelper.VECTOR_MAP, false));
        assertTrue(helper.isDownloading());
        DownloadManager.Request request = shadowOf(helper.getDownloadManager()).getRequest(helper.getEnqueue(DownloadHelper.VECTOR_MAP));
        // ~0 sets every bit, so every network type is allowed, not just Wi-Fi.
        assertEquals(~0, shadowOf(request).getAllowedNetworkTypes());
    }

    /** A device with the city's data but no map: the start screen finishes, the map screen opens. */
    private SearchGlActivity openWithoutMap() throws Exception {
        app = Host.prepare();
        // The start screen runs first so the city's data is in place before the map screen opens.
        Host.runStartScreen();
        return Robolectric.buildActivity(SearchGlActivity.class).setup().get();
    }

    /** Presses Download, then, as there is no Wi-Fi, agrees to download over the mobile network. */
    private static void startDownload(SearchGlActivity screen) {
        // The dialog's positive button is the agreement to download over the mobile network.
        screen.downloadButton.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
