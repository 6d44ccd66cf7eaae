/*
 * Abstract base for the map screen that builds the shared helpers, wires the map controls and
 * holds the start position, trial counter and offline map paths for subclasses. onCreate inflates
 * the drawer layout and creates preferences, billing, analytics, language and region helpers. It
 * wraps the found views in a controls layout and view, then loads the app id before ensuring a
 * client UUID, because the UUID step throws when the app id is empty. It also reads a one-shot
 * start position from the launching intent and converts fixed dp sizes to pixels. Trial access is
 * counted in preferences under "offline_map_show_calculate_counter" with a limit of 5, and billing
 * results for request code 1001 go to the billing helper.
 */
package com.beldario.appid903.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.billing.BillingHelper;
import com.beldario.appid903.billing.PromoEligibility;
import com.beldario.appid903.binder_module.RegionBindHelper;
import com.beldario.appid903.callbacks.DoneCallback;
import com.beldario.appid903.controls.MapControlsLayout;
import com.beldario.appid903.helper.FirebaseUtil;
import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.LangHelper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.model.MarkerModel;
import com.beldario.appid903.objects.Marker;
import com.beldario.appid903.search.StartHelper;
import com.beldario.appid903.j.ColorsManager;
import com.beldario.appid903.views.BigCircleView;
import com.beldario.appid903.views.MapControlsView;
import com.beldario.appid903.views.SmallCircleView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public abstract class BaseMapActivity extends AppCompatActivity implements DoneCallback {

    public static boolean skipTrialCheck = false;
    /**
     * Static, so it lasts for the whole process: once checkCalculateAccess sets it, the trial
     * dialog is not shown again until the process restarts, even in a new activity instance.
     */
    private static boolean trialDialogShown = false;

    protected int titleColor;
    protected Helper helper;
    /**
     * These pixel sizes are filled at the end of onCreate from 4, 16, 50, 72, 84 and 100 dp, and
     * stay 0 until then; the int cast drops any fractional pixel.
     */
    protected int smallPadding;
    protected int mediumPadding;
    protected int buttonSize;
    protected int panelWidth;
    protected int bigPanelWidth;
    protected int maxPanelWidth;
    /**
     * Stays null until something outside this class assigns it; createMarkerAtLocation returns
     * null while it is null.
     */
    protected Location lastLocation = null;
    protected FirebaseUtil analytics;
    /**
     * Start position taken from the intent extras; latitude and longitude both exactly 0 is read
     * by hasMapPosition as "no position".
     */
    protected double latitude = 0;
    protected double longitude = 0;
    protected int zoom = 0;
    protected String label = "";
    /**
     * Set by loadAppId in onCreate and then passed to StartHelper, favorites loading and the
     * install and paid-view reports, so it must be loaded before any of them.
     */
    protected String appId = "";
    protected String title = "";
    protected MyPreferencesManager preferences;
    protected LangHelper langHelper;
    protected MarkerModel mapRequester;
    protected MapControlsLayout controlsLayout;
    protected MapControlsView controlsView;
    protected TextView statusText;
    protected StartHelper startHelper;
    protected FragmentManager fragmentManager;
    protected BillingHelper mapDataManager;
    protected RegionBindHelper mapBinder;
    private PromoEligibility trialManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_n_activity);

        analytics = new FirebaseUtil();
        fragmentManager = getSupportFragmentManager();
        trialManager = new PromoEligibility();
        mapDataManager = new BillingHelper(this, false);
        mapDataManager.restoreAfterDelay();
        helper = new Helper(this);
        preferences = new MyPreferencesManager(this);
        // langHelper and mapBinder both take the preferences manager, so it has to be built first.
        langHelper = new LangHelper(preferences);
        mapBinder = new RegionBindHelper(preferences);

        FrameLayout mapContainer = (FrameLayout) findViewById(R.id.open_gl_map_container);
        BigCircleView plusButton = (BigCircleView) findViewById(R.id.open_gl_plus);
        BigCircleView minusButton = (BigCircleView) findViewById(R.id.open_gl_minus);
        BigCircleView circleButton = (BigCircleView) findViewById(R.id.open_gl_circle);
        BigCircleView myPosButton = (BigCircleView) findViewById(R.id.open_gl_my_position);
        SmallCircleView compassButton = (SmallCircleView) findViewById(R.id.open_gl_compass);
        SmallCircleView mode3dButton = (SmallCircleView) findViewById(R.id.open_gl_3d);
        CardView textCard = (CardView) findViewById(R.id.open_gl_relations_card);
        Button textBackButton = (Button) findViewById(R.id.open_gl_relations_btn_back);
        LinearLayout circlesView = (LinearLayout) findViewById(R.id.open_gl_big_circles);
        TextView licenseTextView = (TextView) findViewById(R.id.license_text);
        FrameLayout compassContainer = (FrameLayout) findViewById(R.id.open_gl_compass_container);
        FrameLayout mode3dContainer = (FrameLayout) findViewById(R.id.open_gl_3d_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.open_gl_toolbar);
        CoordinatorLayout content = (CoordinatorLayout) findViewById(R.id.map_main);
        FrameLayout mapFrameContainer = (FrameLayout) findViewById(R.id.map_frame_container);
        ListView resultsContainer = (ListView) findViewById(R.id.open_gl_results_container);
        TextView noSearchResultView = (TextView) findViewById(R.id.open_gl_no_search_result);
        FrameLayout adsContainer = (FrameLayout) findViewById(R.id.open_gl_ads_container);

        // One holder for every control view, read by MapControlsView; the argument order has to
        // match the MapControlsLayout constructor.
        controlsLayout = new MapControlsLayout(plusButton, minusButton, circleButton, myPosButton,
                compassButton, mode3dButton, textCard, textBackButton, circlesView, licenseTextView,
                mapContainer, compassContainer, mode3dContainer, toolbar, content, mapFrameContainer,
                resultsContainer, noSearchResultView, adsContainer);
        titleColor = new ColorsManager(this).getTitleColor();
        controlsView = new MapControlsView(this, controlsLayout, titleColor);
        // initialize runs before the black background and attachListeners, so listeners are
        // attached to fully set-up controls.
        controlsView.initialize();
        controlsLayout.mapContainer.setBackgroundColor(Color.BLACK);
        controlsView.attachListeners();

        // MarkerModel is given controlsView, so it can only be built after the controls exist.
        mapRequester = new MarkerModel(this, controlsView);

        // Load appId first
        loadAppId();

        // Генерируем UUID для клиента, если его нет
        ensureUuid();

        // The anonymous subclass posts zip status text to the UI thread, so updateZipStatus can be
        // called from any thread; statusText is not assigned in this class, so the null check
        // turns updates into no-ops until a subclass sets it.
        startHelper = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(final String status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (statusText != null) {
                            statusText.setText(status);
                        }
                    }
                });
            }
        };

        smallPadding = (int) helper.dipToPixel(4f);
        mediumPadding = (int) helper.dipToPixel(16f);
        buttonSize = (int) helper.dipToPixel(50f);
        panelWidth = (int) helper.dipToPixel(72f);
        bigPanelWidth = (int) helper.dipToPixel(84f);
        maxPanelWidth = (int) helper.dipToPixel(100f);

        // Runs last, after every helper is built, and overwrites the default zero position with
        // the intent values.
        readIntentExtras();
    }

    public void applyMapSetting(int mapSetId) {
        mapDataManager.checkAndBuy(false, mapSetId);
    }

    /**
     * Reloads favorites for the current appId, so it gives nothing useful before loadAppId has
     * run.
     */
    public void refreshAppData() {
        mapRequester.loadFavorites(appId);
    }

    /**
     * Only acts when no UUID is stored: it makes a random UUID, throws if appId is empty, then
     * saves the UUID before sending the install report, so the report goes out once per stored
     * UUID.
     */
    private void ensureUuid() {
        if (Prefs.getUUID().isEmpty()) {
            String uuid = UUID.randomUUID().toString();

            // Checked before setUUID, so an empty app id never leaves a UUID saved without an
            // install report; the exception escapes onCreate.
            if (appId.isEmpty()) {
                throw new RuntimeException("Can't create UUID. AppId is empty.");
            }

            Prefs.setUUID(uuid);
            mapRequester.reportInstallEvent(appId);
        }
    }

    protected void loadAppId() {
        // An "appId" analytics event is logged on every load, before the id is read from Settings.
        analytics.logEvent("appId", new Bundle());
        Settings settings = new Settings();
        appId = settings.getAppId(this);
    }

    /**
     * Builds a marker at the last known location with a random id and a name made of the current
     * local time as day.month.year hours:minutes:seconds; returns null when no location is known.
     */
    protected Marker createMarkerAtLocation() {
        if (lastLocation != null) {
            Marker marker = new Marker();
            marker.setLatitude(lastLocation.getLatitude());
            marker.setLongitude(lastLocation.getLongitude());
            marker.generateRandomId();
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
            String currentDateAsString = sdf.format(new Date());
            marker.setName(currentDateAsString);
            return marker;
        }
        return null;
    }

    /**
     * Each extra is removed right after it is read, so the same intent delivers its position only
     * once; missing doubles and the zoom default to 0, and label becomes null when absent.
     */
    protected void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            latitude = intent.getDoubleExtra("latitude", 0);
            Log.d("ControlGlActivity", "sentLatitude = " + latitude);
            intent.removeExtra("latitude");
            longitude = intent.getDoubleExtra("longitude", 0);
            Log.d("ControlGlActivity", "sentLongitude = " + longitude);
            intent.removeExtra("longitude");
            zoom = intent.getIntExtra("zoom", 0);
            intent.removeExtra("zoom");
            label = intent.getStringExtra("label");
            intent.removeExtra("label");
        }
    }

    protected void resetMapPosition() {
        latitude = 0;
        longitude = 0;
        zoom = 0;
        label = "";
    }

    /**
     * Only the exact point (0, 0) counts as no position; zoom is not checked.
     */
    protected boolean hasMapPosition() {
        return !(latitude == 0 && longitude == 0);
    }

    /**
     * Not promo-eligible returns true with no action. When eligible, a counter of 5 or more, or an
     * existing alert file, applies the result at once and returns false. Otherwise the trial
     * dialog is shown at most once per process and the method returns true. Example: counter 3, no
     * alert file, first call shows the dialog with "(2)" on the free button and returns true.
     */
    protected boolean checkCalculateAccess(String text, int buttonClickedVal) {
        if (trialManager.isEligibleForPromo(langHelper)) {
            int showCalculateCounter = preferences.loadIntPreferences("offline_map_show_calculate_counter");
            boolean alertExists = trialManager.hasAlertFile(this);
            if (showCalculateCounter >= 5 || alertExists) {
                applyCalculationResult(buttonClickedVal);
                return false;
            } else if (!trialDialogShown) {
                trialDialogShown = true;
                showTrialDialog(showCalculateCounter, true, text, buttonClickedVal);
            }
        }
        return true;
    }

    /**
     * Shows the calculation for the clicked button and reports a paid view with the same value and
     * appId.
     */
    public void applyCalculationResult(int buttonClickedVal) {
        controlsView.showCalculation(buttonClickedVal);
        mapRequester.reportPaidView(buttonClickedVal, appId);
    }

    /**
     * Raises the stored counter by one and shows 5 minus the new value. Example: stored 2 becomes
     * 3 and the toast says 2 tries are left. When the new value is 4 the alternate string pair is
     * used. The new value is saved after the toast.
     */
    public void showTriesLeftToast() {
        if (!trialManager.isEligibleForPromo(langHelper)) {
            return;
        }

        int showCalculateCounter = preferences.loadIntPreferences("offline_map_show_calculate_counter");
        showCalculateCounter++;
        String toastText;
        String text1 = getString(R.string.you_have_x_tries_left_1);
        String text2 = getString(R.string.you_have_x_tries_left_2);
        int number = 5 - showCalculateCounter;

        toastText = text1 + " " + number + " " + text2;
        if (showCalculateCounter == 4) {
            toastText = getString(R.string.you_have_x_tries_left_1a) + " " + number + " " + getString(R.string.you_have_x_tries_left_2a);
        }
        Toast.makeText(this, toastText, Toast.LENGTH_LONG).show();
        preferences.saveIntPreferences("offline_map_show_calculate_counter", showCalculateCounter);
    }

    /**
     * With trialPeriod the negative button shows the tries left (5 minus the counter) and calls
     * showTriesLeftToast on click, which counts the try; otherwise it is a plain cancel. The
     * positive button hides the controls and then applies the result.
     */
    private void showTrialDialog(int showCalculateCounter, boolean trialPeriod, String text, int buttonClickedVal) {
        AlertDialog.Builder adBuilder = new AlertDialog.Builder(BaseMapActivity.this);
        adBuilder.setMessage(text);
        adBuilder.setPositiveButton(getString(R.string.buy_premium), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                controlsView.hideControls();
                applyCalculationResult(buttonClickedVal);
            }
        });

        String nButtonString;
        if (trialPeriod) {
            nButtonString = getString(R.string.try_for_free) + " (" + (5 - showCalculateCounter) + ")";
        } else {
            nButtonString = getString(R.string.default_cancel);
        }
        adBuilder.setNegativeButton(nButtonString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (trialPeriod) {
                    showTriesLeftToast();
                }
            }
        });
        adBuilder.show();
    }

    public void sendFirebaseEvent(String event) {
        analytics.logEvent(event, new Bundle());
    }

    /**
     * A null or empty value is replaced by "load". The one-entry map is built on the calling
     * thread and logged to Flurry on the UI thread.
     */
    public void sendEvent(final String event, String dimension, String value) {
        if (value == null || value.isEmpty()) {
            value = "load";
        }
        final Map<String, String> params = new HashMap<>();
        params.put(dimension, value);
        runOnUiThread(new Runnable() {
            public void run() {
                FlurryUtil.logEvent(event, params);
            }
        });
    }

    public String getOfflineMapPath() {
        String mapName = getOfflineMapName();
        // Example: a stored name "city" gives the map folder followed by "city-gh/city.map"; the
        // folder string is joined with no separator added.
        return helper.getMobotexFolder() + mapName + "-gh/" + mapName + ".map";
    }

    protected String getOfflineMapName() {
        String name = preferences.loadStringPreferences("offline_map_name");
        // Every ".zip" in the stored name is removed, so "city.zip" becomes "city".
        return name.replace(".zip", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass on the activity result to the helper for handling
        if (requestCode == 1001) {
            // Only request code 1001 is forwarded; other results are handled only by the
            // superclass.
            mapDataManager.handleBuyResult(resultCode, data);
        }
    }

    protected boolean isOfflineMapExists() {
        String mapPath = getOfflineMapPath();
        File file = new File(mapPath);
        return file.exists();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The billing helper is unbound and the marker model disposed after the superclass
        // teardown.
        mapDataManager.unbind();
        mapRequester.dispose();
    }

    protected boolean hasStoragePermission() {
        // Before API 23 storage permission is granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }
}
