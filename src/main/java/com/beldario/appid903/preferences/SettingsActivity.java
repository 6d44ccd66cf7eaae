/*
 * Settings screen for the offline vector map, the database, the app language, the map detail
 * style, distance units, and ad and analytics consent. attachBaseContext runs before onCreate and
 * creates preferences, which every later step reads. onCreate reads stored server metadata, builds
 * the helpers and wires every view. enable then picks the mode of the map download button. The
 * activity is the ActionHandler given to vectorButton, so enable, initialize and disable drive the
 * download and its progress. Progress polling runs between onResume and onPause, and a media mount
 * receiver lives from onCreate to onDestroy and refreshes the SD card section.
 */
package com.beldario.appid903.preferences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.beldario.appid903.R;
import com.beldario.appid903.activities.SubActivity;
import com.beldario.appid903.activities.PreferenceKeys;
import com.beldario.appid903.activities.SplashActivity;
import com.beldario.appid903.ads.PromoHelper;
import com.beldario.appid903.callbacks.ActionHandler;
import com.beldario.appid903.helper.AdmobUtil;
import com.beldario.appid903.helper.AllInOne;
import com.beldario.appid903.helper.DownloadHelper;
import com.beldario.appid903.helper.GDPR;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.MyContextWrapper;
import com.beldario.appid903.helper.MyPreferencesManager;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.ProgressManager;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.helper.V4Helper;
import com.beldario.appid903.j.ColorsManager;
import com.beldario.appid903.map_module.MapForgeDownloadReceiver;
import com.beldario.appid903.menu.DownloadButton;
import com.beldario.appid903.search.MapStyles;
import com.beldario.appid903.search.StartHelper;
import com.beldario.appid903.start.StartActivity;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SettingsActivity extends SubActivity implements ActionHandler {

    /**
     * Serves as the log tag; setTag copies it into TAG.
     */
    final String className = "SettingsActivity";
    DateFormatter dateFormatter;
    ProgressBar vectorLoader;
    String mapName;
    String mapUrl;
    String[] userTypes;
    String[] offlineLabels;
    String[] mapStyleFiles;
    Button updateDbButton;
    /**
     * Filled in onCreate from Settings and used in per-app preference keys such as
     * "db_build_date_server_" + appId, and to choose the map URL suffix.
     */
    private String appId = "";
    public DownloadHelper downloadHelper;
    public DownloadButton vectorButton; //Download Button Declaration
    MapForgeDownloadReceiver mapDownloadReceiver;
    private ProgressManager progressManager;
    MyPreferencesManager preferences;
    private InterstitialAd interstitialAd;
    private StartHelper databaseChecker;
    /**
     * The same instance must be passed to registerReceiver in onCreate and unregisterReceiver in
     * onDestroy.
     */
    private MediaMountReceiver mediaMountReceiver;
    private Helper helper;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so this is the point where preferences is first created. A
        // non-empty saved language wraps the context in that locale; an empty one keeps the system
        // locale.
        preferences = new MyPreferencesManager(base);
        String lang = preferences.loadStringPreferences("user_lang_pref");
        if (!lang.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, lang));
        } else {
            super.attachBaseContext(base);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        sendEvent("settings", "onCreate");

        // Media mount broadcasts carry a file: URI, so the filter needs the "file" data scheme to
        // match them at all.
        this.mediaMountReceiver = new MediaMountReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        registerReceiver(this.mediaMountReceiver, intentFilter);

        // Shares the preferences instance created in attachBaseContext.
        progressManager = new ProgressManager(this, preferences);
        Settings settings = new Settings();
        appId = settings.getAppId(this);
        dateFormatter = new DateFormatter();
        helper = new Helper(this);
        downloadHelper = new DownloadHelper(this);
        userTypes = new String[]{"Tourist", "Citizen"};
        mapStyleFiles = new String[]{"low/my_style.xml", "low/my_style_2.xml"};
        offlineLabels = new String[]{getString(R.string.off), getString(R.string.on)};
        // Used on this screen only for isDbExistAndVersionOlder in updateDbAlert, so zip status
        // callbacks are ignored.
        databaseChecker = new StartHelper(this, appId, preferences) {
            @Override
            public void updateZipStatus(String zipFileName) {
            }
        };
        // Must come after helper is created above, because it asks helper whether the map has an
        // update.
        updateMapUpdateAlert();
        ImageView mapInfo = (ImageView) findViewById(R.id.settings_offline_map_info);
        if (mapInfo != null) {
            mapInfo.setOnClickListener(new View.OnClickListener() {
                // Keeps the dialog returned by builder.show() so the OK handler can dismiss it;
                // each click replaces it with the new dialog.
                AlertDialog dialog;

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    // Device and server versions each read "Unknown" when no usable timestamp
                    // exists.
                    String message = getMapDeviceVersionText() + "\n" + getMapServerVersionText();
                    builder.setMessage(message);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    dialog = builder.show();
                }
            });
        }
        ImageView dbInfo = (ImageView) findViewById(R.id.settings_db_info);
        if (dbInfo != null) {
            dbInfo.setOnClickListener(new View.OnClickListener() {
                AlertDialog dialog;

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setMessage(getDbDeviceVersionText() + "\n" + getDbServerVersionText());
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });

                    dialog = builder.show();
                }
            });
        }
        TextView dbSize = (TextView) findViewById(R.id.settings_db_build_size);
        // The server size is stored as bytes and shown in megabytes with at most two decimals; for
        // example 1572864 bytes gives "1.5".
        float dbSizeServer = preferences.loadFloatPreferences("db_size_server");
        DecimalFormat df = new DecimalFormat("#.##");
        String size = df.format(dbSizeServer / (1024f * 1024f));
        if (dbSize != null) {
            dbSize.setText(String.format("%s %s Mb", getString(R.string.size_of_database) + ":", size));
        }
        // The literal ".zip" is removed; a name like "city.zip" becomes "city".
        mapName = preferences.loadStringPreferences("offline_map_name").replace(".zip", "");
        mapUrl = preferences.loadStringPreferences("offline_map_url");
        // The URL gets a format suffix, for example ".../city.zip" becomes ".../city-v4.zip" or
        // ".../city-v3.zip". replace rewrites every ".zip" in the string, not only the last one.
        if (V4Helper.isMapMustV4(appId)) {
            mapUrl = mapUrl.replace(".zip", "-v4.zip");
        } else {
            mapUrl = mapUrl.replace(".zip", "-v3.zip");
        }
        vectorButton = (DownloadButton) findViewById(R.id.settings_vector_button);
        // The activity is the handler the button calls back for download actions.
        vectorButton.setOnMapDownload(this);
        vectorLoader = (ProgressBar) findViewById(R.id.settings_vector_loader);
        TextView vectorMapSize = (TextView) findViewById(R.id.setting_vector_map_size);
        if (vectorMapSize != null) {
            vectorMapSize.setText(String.format("%s: %s Mb", getString(R.string.map_type_map_size), getMapSizeText()));
        }
        // These calls need mapName, vectorButton and vectorLoader assigned first, since enable
        // reads all three.
        showVectorMapPath();
        showDbPath();
        enable();
        // When the screen was opened from a service, the bottom button opens the map through
        // SplashActivity instead of just closing.
        final boolean isFromService = getIntent().getBooleanExtra("is_from_service", false);
        Button openCloseButton = (Button) findViewById(R.id.settings_open_close);
        if (openCloseButton != null) {
            if (isFromService) {
                openCloseButton.setText(R.string.open_map);
            } else {
                openCloseButton.setText(getString(R.string.close));
            }
            openCloseButton.setBackgroundColor(new ColorsManager(this).getTitleColor());
            openCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isFromService) {
                        Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                        startActivity(intent);
                    } else {
                        finish();
                    }
                }
            });
        }
        updateDbButton = (Button) findViewById(R.id.settings_update_db);
        if (updateDbButton != null) {
            updateDbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A database update is refused while the vector map download is still running.
                    if (progressManager.isDownloading(DownloadHelper.VECTOR_MAP)) {
                        Toast.makeText(SettingsActivity.this, "Map is updating... Try again later", Toast.LENGTH_LONG).show();
                        return;
                    }
                    MyPreferencesManager preferences = new MyPreferencesManager(SettingsActivity.this);
                    String databaseNameKey = "sqlite_hash_" + appId;
                    // Sets the update flag in preferences before StartActivity is launched.
                    preferences.saveIntPreferences("is_db_need_update", 1);
                    Intent intent = new Intent(SettingsActivity.this, StartActivity.class);
                    startActivity(intent);
                }
            });
        }
        // Runs after updateDbButton is assigned because it shows or hides that button.
        updateDbAlert();
        Spinner spin = (Spinner) findViewById(R.id.settings_langs_spinner);
        final String[] langs = getResources().getStringArray(R.array.languages);
        final String[] language_alias = getResources().getStringArray(R.array.languageAlias);
        ArrayAdapter<CharSequence> langAdapter = new ArrayAdapter(getApplicationContext(), R.layout.my_spinner_item, langs);
        langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(langAdapter);
        // selectedIndex stays fixed. The Spinner reports its initial selection through
        // onItemSelected, and the comparison ignores that call, so only a different choice saves a
        // language.
        final int selectedIndex = findLanguageIndex(language_alias);
        spin.setSelection(selectedIndex);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (selectedIndex != position) {
                    String language = language_alias[position];
                    SettingsActivity.this.preferences.saveStringPreferences("user_lang_pref", language);
                    Intent i = new Intent(SettingsActivity.this, SplashActivity.class);
                    SettingsActivity.this.startActivity(i);
                    // Saves the alias at the same position as the label, so the languages and
                    // languageAlias arrays must stay parallel. finishAffinity clears the task so
                    // the app restarts from SplashActivity under the saved language.
                    SettingsActivity.this.finishAffinity();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        TextView dbTitle = (TextView) findViewById(R.id.settings_db_title);
        dbTitle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press shows the "ts" millisecond field of the last object in the saved
                // path JSON array. It shows "Empty" when the preference is blank or the array has
                // no entries.
                String dateString = "Empty";
                String json = SettingsActivity.this.preferences.loadStringPreferences(PreferenceKeys.savedPathJsonKey);
                if (json != null && !json.isEmpty()) {
                    JsonParser parser = new JsonParser();
                    JsonElement element = parser.parse(json);
                    if (element != null) {
                        JsonArray array = element.getAsJsonArray();
                        if (array.size() > 0) {
                            JsonElement last = array.get(array.size() - 1);
                            long ts = last.getAsJsonObject().get("ts").getAsLong();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(ts);
                            SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy HH:mm:ss", java.util.Locale.getDefault());
                            dateString = sdf.format(calendar.getTime());
                        }
                    }
                }
                Toast.makeText(SettingsActivity.this, "Last Tl date:: " + dateString, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        TextView offlineMapTitle = (TextView) findViewById(R.id.settings_offline_map_title);

        Button detailButton = (Button) findViewById(R.id.settings_detail);

        // The saved style index is also the index into MapStyles.styleNames.
        final int pos = MapStyles.loadSavedStyle();
        detailButton.setText(MapStyles.styleNames[pos]);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetailLevelDialog((Button) v);
            }
        });

        // Any checked id other than settings_kil is stored as miles.
        final boolean isMiles = Prefs.isMiles();
        RadioGroup radiosMiles = (RadioGroup) findViewById(R.id.settings_mil_kil);
        if (isMiles) {
            radiosMiles.check(R.id.settings_mil);
        } else {
            radiosMiles.check(R.id.settings_kil);
        }
        radiosMiles.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.settings_kil) {
                    Prefs.setIsMiles(false);
                } else {
                    Prefs.setIsMiles(true);
                }
            }
        });

        TextView privacy = (TextView) findViewById(R.id.settings_privacy);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        TextView adPartners = (TextView) findViewById(R.id.settings_ad_partners);
        adPartners.setMovementMethod(LinkMovementMethod.getInstance());
        TextView analyticPartners = (TextView) findViewById(R.id.settings_analytic_partners);
        analyticPartners.setMovementMethod(LinkMovementMethod.getInstance());
        CheckBox checkBox = (CheckBox) findViewById(R.id.settings_tailor_ads);
        checkBox.setChecked(Prefs.isTailorAds());
        // The tailor-ads box sets the consent status to PERSONALIZED or NON_PERSONALIZED and also
        // stores the choice in Prefs.
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
            } else {
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            }
            Prefs.setTailorAds(isChecked);
        });
        CheckBox analyticsCheckBox = (CheckBox) findViewById(R.id.settings_analytics);
        analyticsCheckBox.setChecked(Prefs.isCanSendAnalytics());
        // Consent status is stored as 1 when analytics is turned on and 2 when it is turned off.
        // Turning it on also enables Firebase collection and starts Crashlytics through Fabric.
        analyticsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                Prefs.setAnalyticsConsentStatus(1);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
                Fabric.with(this, new Crashlytics());
            } else {
                Prefs.setAnalyticsConsentStatus(2);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
            }
            GDPR.saveIsUseAnalyticsStatus();
        });
        // Fills the SD card section, preloads the interstitial ad and asks for storage permission,
        // in that order.
        updateSdContainer();
        loadInterstitialAd();
        checkStoragePermission();
    }

    /**
     * The ad unit id comes from the "admob_number" preference. Loading here lets
     * showInterstitialAd display the ad when a download starts.
     */
    private void loadInterstitialAd() {
        String fullId = preferences.loadStringPreferences("admob_number");
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(fullId);
        AdRequest adRequest = AdmobUtil.getRequest();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad only when PromoHelper allows it and loading has finished; otherwise nothing is
     * shown and nothing is retried.
     */
    private void showInterstitialAd() {
        PromoHelper promoHelper = new PromoHelper();
        boolean isReadyNow = promoHelper.canShowAds(this);
        if (isReadyNow) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    private void showDbPath() {
        TextView dbPath = (TextView) findViewById(R.id.settings_db_path);
        if (dbPath != null) {
            Settings settings = new Settings();
            String databaseName = settings.getDbFileName(this, "settings_1");
            dbPath.setText(databaseName);
        }
    }

    private void showVectorMapPath() {
        TextView vectorPath = (TextView) findViewById(R.id.setting_vector_map_path);
        if (vectorPath != null) {
            vectorPath.setText(helper.getMobotexFolder());
        }
    }

    /**
     * Returns early while helper is not yet created. The SD section is visible only on API 21 and
     * above when at least one external storage directory exists.
     */
    private void updateSdContainer() {
        if (helper == null) {
            return;
        }
        LinearLayout sdContainer = (LinearLayout) findViewById(R.id.settings_sd_container);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (helper.getExternalStorageDirectories().length != 0) {
                sdContainer.setVisibility(View.VISIBLE);
                Button button = (Button) findViewById(R.id.settings_copy_to_db);
                button.setOnClickListener(v -> {
                                              showCopyToSdDialog();
                                          }
                );
            } else {
                sdContainer.setVisibility(View.GONE);
            }
        } else {
            sdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog copies nothing; its positive button only opens the store page with the
     * "copy_to_sd" source.
     */
    private void showCopyToSdDialog() {
        Log.d(TAG, "copyToSD");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Change storage is possible only in the full version. Update for free?");
        builder.setPositiveButton("Update", (dialog, which) -> {
            AllInOne.openInAppStore("copy_to_sd");
        });
        builder.setNegativeButton("Cancel", (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Picking a style saves it, relabels the button, sets RESULT_OK and finishes the activity, so
     * the caller receives the result right away. Cancel leaves everything unchanged.
     */
    private void showDetailLevelDialog(final Button detailButton) {
        final int checkedItem = MapStyles.loadSavedStyle();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Select detail Level").setSingleChoiceItems(MapStyles.styleNames, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Prefs.setMapStyle(which);
                detailButton.setText(MapStyles.styleNames[which]);
                setResult(RESULT_OK);
                finish();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns the position of the default locale's language code in the alias array, or 0 when it
     * is absent. For example, aliases {"en","ru"} with locale "ru" give 1.
     */
    private int findLanguageIndex(String[] language_alias) {
        int i = 0;
        String currentLang = Locale.getDefault().getLanguage();
        for (String alias : language_alias) {
            if (alias.equals(currentLang)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    /**
     * Shows or hides the map update alert and returns the same answer; enable uses it to choose
     * between the "update" and "delete" button modes.
     */
    public boolean updateMapUpdateAlert() {
        TextView mapUpdateAlert = (TextView) findViewById(R.id.settings_map_build_alert);
        if (helper.isMapHaveUpdate()) {
            mapUpdateAlert.setVisibility(View.VISIBLE);
            return true;
        } else {
            mapUpdateAlert.setVisibility(View.GONE);
            return false;
        }
    }

    /**
     * The server stores the build date as seconds in a string, which is multiplied by 1000 for the
     * formatter; "1500000000" becomes 1500000000000 ms. An empty string, an unparseable string or
     * "0" leaves the text "Unknown".
     */
    final String getDbServerVersionText() {
        String dbBuildDateServerString = preferences.loadStringPreferences("db_build_date_server_" + appId);
        String result = "DB version (Server): Unknown";
        if (dbBuildDateServerString.isEmpty()) {
            result = "DB version (Server): Unknown";
        } else {
            long dbBuildDateServerInt = 0;
            try {
                dbBuildDateServerInt = Long.parseLong(dbBuildDateServerString);
                dbBuildDateServerInt *= 1000;
                Log.d(className, "mapBuildDateInt = " + dbBuildDateServerInt);
            } catch (NumberFormatException e) {
                result = "DB version (Server): Unknown";
            }
            if (dbBuildDateServerInt != 0) {
                String dateString = dateFormatter.format(dbBuildDateServerInt);
                result = "DB version (Server): " + dateString;
            }
        }
        return result;
    }

    /**
     * helper reports seconds, which are converted to milliseconds; 0 means there is no known
     * device build.
     */
    final String getDbDeviceVersionText() {
        String result = "";
        long buildUpdateSeconds = helper.getDbUpdateSeconds();
        if (buildUpdateSeconds != 0) {
            String dateString = dateFormatter.format(buildUpdateSeconds * 1000);
            result = "DB version (Device): " + dateString;
        } else {
            result = "DB version (Device): Unknown";
        }
        return result;
    }

    /**
     * Parses the stored seconds string the same way as getDbServerVersionText, but reads it from
     * Prefs.
     */
    final String getMapServerVersionText() {
        String result = "Map version (Server): Unknown";
        String mapDateFromServer = Prefs.getMapDateFromServer(appId);
        if (mapDateFromServer.isEmpty()) {
            result = "Map version (Server): Unknown";
        } else {
            long mapBuildDateInt = 0;
            try {
                mapBuildDateInt = Long.parseLong(mapDateFromServer);
                mapBuildDateInt *= 1000;
                Log.d(className, "mapBuildDateInt = " + mapBuildDateInt);
            } catch (NumberFormatException e) {
                result = "Map version (Server): Unknown";
            }
            if (mapBuildDateInt != 0) {
                String dateString = dateFormatter.format(mapBuildDateInt);
                result = "Map version (Server): " + dateString;
            }
        }
        return result;
    }

    /**
     * The alert and the update button are hidden only when the server date string equals the
     * device seconds written in decimal. For example, "1500000000" and 1500000000 match, while a
     * device value of 0 becomes "0".
     */
    private void updateDbAlert() {
        String dbBuildDateServerString = preferences.loadStringPreferences("db_build_date_server_" + appId);
        String buildUpdateSeconds = String.valueOf(helper.getDbUpdateSeconds());
        LogUtils.debug(TAG, "dbBuildDateServerString: " + dbBuildDateServerString);
        LogUtils.debug(TAG, "update time: " + buildUpdateSeconds);
        TextView dbAlert = (TextView) findViewById(R.id.settings_db_build_alert);
        if (!buildUpdateSeconds.isEmpty() && dbBuildDateServerString.equals(buildUpdateSeconds)) {
            dbAlert.setVisibility(View.GONE);
            if (updateDbButton != null) {
                updateDbButton.setVisibility(View.GONE);
            }
        } else {
            dbAlert.setVisibility(View.VISIBLE);
            if (updateDbButton != null) {
                updateDbButton.setVisibility(View.VISIBLE);
            }
        }
        // This check overrides the comparison above: when it returns false, the alert and the
        // button are shown regardless.
        if (!databaseChecker.isDbExistAndVersionOlder(9)) {
            dbAlert.setVisibility(View.VISIBLE);
            updateDbButton.setVisibility(View.VISIBLE);
        }
    }

    final String getMapDeviceVersionText() {
        String result = "";
        long buildUpdateSeconds = helper.getMapUpdateSeconds();
        if (buildUpdateSeconds != 0) {
            String dateString = dateFormatter.format(buildUpdateSeconds * 1000);
            result = "Map version (Device): " + dateString;
        } else {
            result = "Map version (Device): Unknown";
        }
        return result;
    }

    /**
     * Converts bytes to megabytes with at most two decimals; for example 3145728 bytes gives "3".
     */
    private String getMapSizeText() {
        DecimalFormat df = new DecimalFormat("#.##");
        float size = getMapFileSize() / (1024f * 1024f);
        return df.format(size);
    }

    /**
     * The size comes from the "offline_map_file_size_v3" preference. A null, empty or unparseable
     * value yields 0.
     */
    private float getMapFileSize() {
        float size = 0;
        String sizeString = this.preferences.loadStringPreferences("offline_map_file_size_v3");
        if (sizeString != null && !sizeString.equals("")) {
            try {
                size = Float.parseFloat(sizeString);
            } catch (NumberFormatException e) {

            }
        }
        return size;
    }

    /**
     * Whether this file exists decides the button mode in enable.
     */
    private File getMapFile() {
        return new File(helper.getMapPath());
    }

    /**
     * Restarts progress tracking for the VECTOR_MAP download and refreshes the button mode when
     * the screen returns.
     */
    @Override
    public void onResume() {
        Log.d("SettingsActivity", "onResume");
        super.onResume();
        progressManager.startProgress(vectorLoader, null, vectorButton, DownloadHelper.VECTOR_MAP);
        enable();
    }

    /**
     * Pairs with the startProgress calls, so polling stops while the screen is hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        progressManager.stopProgress();
    }

    /**
     * Leaves the title alone when the intent carries a "title" extra.
     */
    @Override
    public void setActionBarTitle() {
        if (getIntent().getStringExtra("title") != null) {
            return;
        }
        android.support.v7.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setTitle(getString(R.string.wiki_preferences));
        }
    }

    public android.support.v4.util.LogWriter logger = new android.support.v4.util.LogWriter(className);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate.
        unregisterReceiver(mediaMountReceiver);
    }

    @Override
    public void setTag() {
        TAG = className;
    }

    /**
     * The list of external storage directories can change on mount or unmount, so the SD section
     * is rebuilt on either action.
     */
    public class MediaMountReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "intent.getAction(): " + intent.getAction());
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED) || intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                    updateSdContainer();
                }
            }
        }
    }

    /**
     * With a map file present and a non-empty mapName, the button shows "update" or "delete" and
     * the loader is full. Otherwise the button shows "startDownload" and the loader is empty.
     */
    @Override
    public void enable() {
        boolean updateAvailable = updateMapUpdateAlert();
        File mapFile = getMapFile();
        if (mapFile.exists() && !mapName.equals("")) {
            if (updateAvailable) {
                vectorButton.setType("update", 0, false, false);
            } else {
                vectorButton.setType("delete", 0, false, false);
            }
            vectorLoader.setProgress(100);
        } else {
            vectorButton.setType("startDownload", 0, false, false);
            vectorLoader.setProgress(0);
        }
        // Points at the map folder plus mapName and "-gh/"; for example mapName "city" gives the
        // folder path followed by "city-gh/".
        File file = new File(helper.getMobotexFolder() + mapName + "-gh/");
        vectorButton.setMyOnClickListener(this, file);
    }

    @Override
    public void initialize() {
        // Shows the ad first, then registers a completion and click receiver on the application
        // context, so it is not tied to this activity's lifecycle.
        showInterstitialAd();
        mapDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, mapName);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        getApplicationContext().registerReceiver(mapDownloadReceiver, intentFilter);
        // Appending ".zip" restores the extension removed from mapName in onCreate; the expected
        // size comes from getMapFileSize.
        downloadHelper.beginDownload(getMapFileSize(), Settings.url(mapUrl), mapName + ".zip", 0, true);
        progressManager.startProgress(vectorLoader, null, vectorButton, DownloadHelper.VECTOR_MAP);
        // The button switches to "cancel" once the download and progress polling have started.
        vectorButton.setType("cancel", 0, false, false);
    }

    /**
     * Asks for write access only on API 23 and above; the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkStoragePermission() {
        boolean isPermissionGranted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!isPermissionGranted) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
            }
        }
        return isPermissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 112: storage permission, 113: tracker permission
        if (requestCode == 112) {
            // A denial closes the settings screen.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "No permission to read external storage.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
        if (requestCode == 113) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // When the tracker permission is granted, the tracker preference is switched on.
                preferences.saveBooleanPreferences(PreferenceKeys.isTlkitOnKey, true);
            } else {
                Toast.makeText(this, "No permission to activate tracker.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void disable() {
        // Stops the download with the same 0 argument that initialize passed to beginDownload.
        downloadHelper.stopDownload(0);
    }
}
