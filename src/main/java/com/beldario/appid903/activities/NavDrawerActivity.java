/*
 * Adds a navigation drawer, toolbar handling and a network banner on top of the map activity it
 * extends, and leaves initContent to subclasses. onCreate wires the views in a fixed order: the
 * drawer menu is filled and given this class as its listener, then the toolbar becomes the support
 * action bar before the icon, drawer toggle and bar styling work on it. Drawer taps arrive in
 * onNavigationItemSelected, which usually records an event through trackEvent and then opens
 * another screen, a store listing or a mail composer, or saves a marker. Nearby-city entries come
 * from a JSON list kept in preferences; setupMenuItems fills both the menu and the closestCities
 * map, and a later selection reads that map by menu item id.
 */
package com.beldario.appid903.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.beldario.appid903.AboutActivity;
import com.beldario.appid903.R;
import com.beldario.appid903.ads.PromoHelper;
import com.beldario.appid903.callbacks.EventTracker;
import com.beldario.appid903.binder_module.NewBindActivity;
import com.beldario.appid903.binder_module.RegionBindActivity;
import com.beldario.appid903.helper.AllInOne;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.objects.Marker;
import com.beldario.appid903.preferences.SettingsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as the drawer's selection listener and as an EventTracker. Subclasses must supply
 * initContent, which this class calls again after a marker is saved from the drawer.
 */
public abstract class NavDrawerActivity extends BaseMapActivity implements NavigationView.OnNavigationItemSelectedListener, EventTracker {
    protected Button              relationsButton;
    protected android.support.v4.widget.DrawerLayout     drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected boolean  isRegionSelected = false;
    private   NavigationView navView;
    /**
     * Asked by refreshNetworkState whether ads can be shown. It is created in onCreate before that
     * first check, so refreshNetworkState must not run before onCreate.
     */
    protected PromoHelper networkChecker;
    private   TextView    relationsName;
    private   LinearLayout zoomContainer;
    private   LinearLayout touristContainer;


    /**
     * Maps a closest_city_N menu item id to the city shown in that slot. setupMenuItems fills it
     * and onNavigationItemSelected reads it. Entries are never removed, and a repeated fill
     * overwrites the same keys.
     */
    private HashMap<Integer, ClosestCity> closestCities = new HashMap<>();
    protected boolean                     isFirstLaunch = false;
    protected boolean                     isPaused      = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created first because refreshNetworkState at the end of onCreate depends on it.
        networkChecker = new PromoHelper();

        drawerLayout = (android.support.v4.widget.DrawerLayout) findViewById(R.id.drawer_layout);
        navView = (NavigationView) findViewById(R.id.nav_view);
        // If the layout has no navigation view, menu setup and the listener are skipped.
        // markPremiumPurchased uses navView without a check, so it needs a layout that has one.
        if (navView != null) {
            setupMenuItems();
            navView.setNavigationItemSelectedListener(this);
        }
        LogUtils.debug("UiGlActivity", "viewHolder.toolbar: " + controlsLayout.toolbar);
        // The three calls that follow work on the bar set here. Each one reads it back through
        // getSupportActionBar, so they must come after this line.
        setSupportActionBar(controlsLayout.toolbar);
        setMenuIcon();
        setupDrawerToggle();
        setupActionBar();
        relationsName = (TextView) findViewById(R.id.open_gl_relations_name);
        relationsButton = (Button) findViewById(R.id.open_gl_relations_btn);
        zoomContainer = (LinearLayout) findViewById(R.id.open_gl_zoom_container);
        // Orientation is checked only at creation, so the zoom controls are hidden in landscape.
        // onConfigurationChanged below does not re-check it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            zoomContainer.setVisibility(View.GONE);
        }
        statusText = (TextView) findViewById(R.id.open_gl_download_size);

        touristContainer = (LinearLayout) findViewById(R.id.map_tourist_container);
        // Banner visibility is decided only once all views have been looked up.
        refreshNetworkState();
    }

    public void hideNetworkBanner() {
        controlsLayout.networkBanner.setVisibility(View.GONE);
        controlsView.refresh();
    }

    /**
     * Picks between the two banner methods using networkChecker.canShowAds. Both methods call
     * controlsView.refresh after changing visibility, so callers don't need to.
     */
    public void refreshNetworkState() {
        if (networkChecker.canShowAds(this)) {
            showNetworkBanner();
        } else {
            hideNetworkBanner();
        }
    }

    public void showNetworkBanner() {
        controlsLayout.networkBanner.setVisibility(View.VISIBLE);
        controlsView.refresh();
    }

    public void stopLoading() {
        controlsView.stop();
    }

    /**
     * Both tourist-container methods do nothing when the layout has no such container.
     */
    public void hideTouristContainer() {
        if (touristContainer != null) {
            touristContainer.setVisibility(View.GONE);
        }
    }

    public void showTouristContainer(String tourist) {
        if (touristContainer != null) {
            touristContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the purchase entry and shows the already-owned entry in the drawer menu.
     */
    public void markPremiumPurchased() {
        navView.getMenu().findItem(R.id.nav_premium).setVisible(false);
        navView.getMenu().findItem(R.id.nav_premium_have).setVisible(true);
    }

    abstract public void initContent();

    protected void setRelationsName(String name) {
        if (relationsName != null) {
            relationsName.setText(name);
        }
    }

    /**
     * Turns on the home button that the drawer toggle draws as its menu or back icon, paints the
     * bar with titleColor and removes its shadow. It also blanks the title until setActionBarTitle
     * sets one.
     */
    public void setupActionBar() {
        ActionBar supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setBackgroundDrawable(new ColorDrawable(titleColor));
            supportActionBar.setTitle("");
            supportActionBar.setElevation(0.0F);
        }

    }

    /**
     * A null name leaves the current title unchanged.
     */
    protected void setActionBarTitle(String name) {
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            if (name != null) {
                supportActionBar.setTitle(name);
            }
        }
    }

    private void setupDrawerToggle() {
        // One string resource serves as both the open and the close accessibility description.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.our_other_apps,
                                               R.string.our_other_apps) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        // Registering the toggle as the drawer listener makes its icon follow drawer slides.
        // syncState then matches the indicator to the drawer's current state.
        drawerLayout.setDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    public void setMenuIcon() {
        Log.d("Test", "setDefIconToBar");
        ActionBar supportActionBar = this.getSupportActionBar();
        // The icon is swapped only when the action bar exists.
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        }
    }

    /**
     * Counterpart of setMenuIcon that shows a back arrow instead of the menu icon. Both methods
     * log the same debug text.
     */
    public void setBackIcon() {
        Log.d("Test", "setDefIconToBar");
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        Log.d("UiGlActivity", "id = " + id);
        // This check stands apart from the else-if chain below. For nav_about the chain is still
        // evaluated, but none of its branches match that id.
        if (id == R.id.nav_about) {
            trackEvent("drawer", "about");
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
        if (id == R.id.nav_save_location) {
            trackEvent("drawer", "save location");
            Marker marker = createMarkerAtLocation();
            // Without a known location there is nothing to save.
            if (marker == null) {
                controlsView.showMessage(getString(R.string.map_my_position_not_found));
            } else {
                showMarkerOnMap(marker);
                // Called after the favorite is added so the subclass can rebuild its content with
                // the new marker.
                initContent();
            }
        } else if (id == R.id.nav_change_city) {
            trackEvent("drawer", "change_city");
            startActivity(new Intent(this, RegionBindActivity.class));
        } else if (id == R.id.nav_city_guides) {
            trackEvent("drawer", "city guides");
            openStoreListing("com.beldario.cityguides");
        } else if (id == R.id.nav_premium) {
            trackEvent("drawer", "premium");
            applyCalculationResult(3);
        } else if (id == R.id.nav_hotels) {
            trackEvent("drawer", "hotels");
            openStoreListing("com.inicall.myhotels");
        } else if (id == R.id.nav_trip_planner) {
            trackEvent("drawer", "trip planner");
            openStoreListing("com.beldario.tripplanner");
        } else if (id == R.id.nav_en_phrasebook) {
            trackEvent("drawer", "en phrasebook");
            openStoreListing("com.mobokids.phrasebook");
        } else if (id == R.id.nav_de_phrasebook) {
            trackEvent("drawer", "de phrasebook");
            openStoreListing("com.mobokids.phrasebookde");
        } else if (id == R.id.nav_settings) {
            trackEvent("drawer", "settings");
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            // The settings screen's result comes back under request code 242.
            startActivityForResult(settingsIntent, 242);
        } else if (id == R.id.nav_support) {
            sendFeedbackEmail();
        } else if (id == R.id.closest_city_1) {
            // setupMenuItems shows a city slot and stores its map entry in the same switch case. A
            // slot that is visible therefore has a matching entry here.
            openOtherCity(closestCities.get(R.id.closest_city_1));
        } else if (id == R.id.closest_city_2) {
            openOtherCity(closestCities.get(R.id.closest_city_2));
        } else if (id == R.id.closest_city_3) {
            openOtherCity(closestCities.get(R.id.closest_city_3));
        } else if (id == R.id.closest_city_4) {
            openOtherCity(closestCities.get(R.id.closest_city_4));
        } else if (id == R.id.closest_city_5) {
            openOtherCity(closestCities.get(R.id.closest_city_5));
        } else if (id == R.id.closest_city_6) {
            openOtherCity(closestCities.get(R.id.closest_city_6));
        } else if (id == R.id.closest_city_7) {
            openOtherCity(closestCities.get(R.id.closest_city_7));
        } else if (id == R.id.closest_city_8) {
            openOtherCity(closestCities.get(R.id.closest_city_8));
        } else if (id == R.id.closest_city_more) {
            trackEvent("drawer", "offline maps");
            startActivity(new Intent(this, NewBindActivity.class));
        }

        // The drawer closes after every selection, including ids that matched no branch. Returning
        // true tells NavigationView the item was handled, so it is shown as selected.
        drawerLayout.closeDrawer(Gravity.START);
        return true;
    }

    public void showMarkerOnMap(Marker marker) {
        mapRequester.addFavorite(marker, appId);
    }

    private void openOtherCity(ClosestCity city) {
        trackEvent("drawer", "other_city");
        // The store package is derived from the city id, e.g. id "903" gives
        // "com.beldario.appid903".
        openStoreListing("com.beldario.appid" + city.getCityId());
    }

    /**
     * Builds a plain-text ACTION_SEND with a fixed recipient, a subject and a body, and starts it.
     */
    protected void sendFeedbackEmail() {

        String defaultSubject = "The app does not work correctly";
        String defaultBody = "Please describe the problem";

        // Only a Russian device language switches to the Russian texts. Every other language keeps
        // the English defaults.
        if (Locale.getDefault().getLanguage().equals("ru")) {
            defaultSubject = "Приложение работает неправильно";
            defaultBody = "Пожалуйста, опишите проблему.";
        }
        // The app id is appended in brackets. For example, if appId is 903 the subject ends with "
        // [903]".
        defaultSubject = defaultSubject + " [" + appId + "]";
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Lists every activity that handles a plain-text send. When several of them match the
        // mail-client test below, the loop keeps the last one.
        List<ResolveInfo> pkgAppsList = getPackageManager().queryIntentActivities(intent, 0);
        ResolveInfo gm = null;
        // Prefer the Gmail client if it is installed
        for (ResolveInfo info : pkgAppsList) {
            if (info.activityInfo.packageName.endsWith(".gm") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                gm = info;
            }
        }
        // With no match, the intent stays implicit and the system picks the handler.
        if (gm != null) {
            intent.setClassName(gm.activityInfo.packageName, gm.activityInfo.name);
        }
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});

        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, defaultSubject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, defaultBody);
        // If no activity can take the intent, a toast replaces the crash.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(this, "No app to send e-mail.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets which drawer entries are visible, tags some entries with an "Ads" label, and fills up
     * to eight nearby-city entries from the "other_cities_guide" preference.
     */
    protected void setupMenuItems() {
        // A phrasebook entry is shown when the device language is one of the two other languages
        // and langHelper reports that phrasebook's language as the default. These lines only ever
        // turn the entries on.
        if ((Locale.getDefault().getLanguage().equals("ru")||Locale.getDefault().getLanguage().equals("de")) && langHelper.isLangDefLang("en")) {
            navView.getMenu().findItem(R.id.nav_en_phrasebook).setVisible(true);
        }
        if ((Locale.getDefault().getLanguage().equals("ru")||Locale.getDefault().getLanguage().equals("en")) && langHelper.isLangDefLang("de")) {
            navView.getMenu().findItem(R.id.nav_de_phrasebook).setVisible(true);
        }
        // City guides are always shown and city change is always hidden here, whatever state the
        // menu resource starts in.
        navView.getMenu().findItem(R.id.nav_city_guides).setVisible(true);
        navView.getMenu().findItem(R.id.nav_change_city).setVisible(false);
        setupOurAppsItem();
        setupUpdateItems();
        try {
            String otherCitiesString = preferences.loadStringPreferences("other_cities_guide");
            // An empty string leaves the cities section untouched. A null string makes isEmpty
            // throw, and the catch below then hides the section header.
            if (!otherCitiesString.isEmpty()) {
                JsonElement element = new JsonParser().parse(otherCitiesString);

                // Valid JSON that is not an array returns early, before the header is made
                // visible, so closestCities stays empty.
                if (element == null || !element.isJsonArray()) {
                    return;
                }
                JsonArray array = element.getAsJsonArray();
                MenuItem item = navView.getMenu().findItem(R.id.nav_closest_cities);
                item.setVisible(true);
                // Appends padding and " Ads " and colors the last five characters. For example,
                // the title "Cities" (6 chars) becomes 20 chars long, with grey-on-white styling
                // over indices 15 to 19.
                SpannableString spanString = new SpannableString(item.getTitle() + "          Ads ");
                spanString.setSpan(new BackgroundColorSpan(Color.GRAY), spanString.length() - 5, spanString.length(), Spanned.SPAN_COMPOSING);
                spanString.setSpan(new ForegroundColorSpan(Color.WHITE), spanString.length() - 5, spanString.length(), Spanned.SPAN_COMPOSING);
                item.setTitle(spanString);
                int size = array.size();
                // The menu has eight city slots, so later array entries are ignored.
                if (size > 8) {
                    size = 8;
                }
                for (int i = 0; i < size; i++) {

                    JsonElement jsonElement = array.get(i);
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    // Each entry must be an object with "id" and "name". A missing key makes get
                    // return null, and the following getAsString throws into the catch.
                    String cityID = jsonObject.get("id").getAsString();
                    String name = jsonObject.get("name").getAsString();
                    // Index i fills slot closest_city_(i+1), for example i = 0 fills
                    // closest_city_1. Because size is at most 8, the default case is never
                    // reached.
                    switch (i) {

                        case 0:
                            MenuItem item1 = navView.getMenu().findItem(R.id.closest_city_1);
                            item1.setTitle(name);
                            item1.setVisible(true);
                            closestCities.put(R.id.closest_city_1, new ClosestCity(cityID, name));
                            break;
                        case 1:
                            MenuItem item2 = navView.getMenu().findItem(R.id.closest_city_2);
                            item2.setTitle(name);
                            item2.setVisible(true);
                            closestCities.put(R.id.closest_city_2, new ClosestCity(cityID, name));
                            break;
                        case 2:
                            MenuItem item3 = navView.getMenu().findItem(R.id.closest_city_3);
                            item3.setTitle(name);
                            item3.setVisible(true);
                            closestCities.put(R.id.closest_city_3, new ClosestCity(cityID, name));
                            break;
                        case 3:
                            MenuItem item4 = navView.getMenu().findItem(R.id.closest_city_4);
                            item4.setTitle(name);
                            item4.setVisible(true);
                            closestCities.put(R.id.closest_city_4, new ClosestCity(cityID, name));
                            break;
                        case 4:
                            MenuItem item5 = navView.getMenu().findItem(R.id.closest_city_5);
                            item5.setTitle(name);
                            item5.setVisible(true);

                            closestCities.put(R.id.closest_city_5, new ClosestCity(cityID, name));
                            break;
                        case 5:
                            MenuItem item6 = navView.getMenu().findItem(R.id.closest_city_6);
                            item6.setTitle(name);
                            item6.setVisible(true);
                            closestCities.put(R.id.closest_city_6, new ClosestCity(cityID, name));
                            break;
                        case 6:
                            MenuItem item7 = navView.getMenu().findItem(R.id.closest_city_7);
                            item7.setTitle(name);
                            item7.setVisible(true);
                            closestCities.put(R.id.closest_city_7, new ClosestCity(cityID, name));
                            break;
                        case 7:
                            MenuItem item8 = navView.getMenu().findItem(R.id.closest_city_8);
                            item8.setTitle(name);
                            item8.setVisible(true);
                            closestCities.put(R.id.closest_city_8, new ClosestCity(cityID, name));
                            break;
                        default:
                            break;
                    }


                }
            }
        } catch (Exception e) {
            // Any parse or lookup failure hides the section header. Slots filled before the
            // failing entry keep their titles and visibility.
            navView.getMenu().findItem(R.id.nav_closest_cities).setVisible(false);
        }

    }

    /**
     * Needs nav_update_2 to have an action view that contains drawer_update_2_button. Clicking
     * that button opens the store through AllInOne with the source tag "drawer".
     */
    private void setupUpdateItems() {
        MenuItem item = navView.getMenu().findItem(R.id.nav_update_2);
        Button button = (Button) item.getActionView().findViewById(R.id.drawer_update_2_button);
        button.setOnClickListener(view -> AllInOne.openInAppStore("drawer"));
        MenuItem freeUpdateItem = navView.getMenu().findItem(R.id.nav_free_update);
        // Uses the same " Ads " tagging as the cities header, here on the free-update entry.
        SpannableString spanString = new SpannableString(freeUpdateItem.getTitle() + "          Ads ");
        spanString.setSpan(new BackgroundColorSpan(Color.GRAY), spanString.length() - 5, spanString.length(), Spanned.SPAN_COMPOSING);
        spanString.setSpan(new ForegroundColorSpan(Color.WHITE), spanString.length() - 5, spanString.length(), Spanned.SPAN_COMPOSING);
        freeUpdateItem.setTitle(spanString);

    }

    /**
     * Tags the our_apps entry with the same five-character grey "Ads" label.
     */
    private void setupOurAppsItem() {
        MenuItem item = navView.getMenu().findItem(R.id.our_apps);
        SpannableString spanString = new SpannableString(item.getTitle() + "          Ads ");
        spanString.setSpan(new BackgroundColorSpan(Color.GRAY), spanString.length() - 5, spanString.length(), Spanned.SPAN_COMPOSING);
        spanString.setSpan(new ForegroundColorSpan(Color.WHITE), spanString.length() - 5, spanString.length(), Spanned.SPAN_COMPOSING);
        item.setTitle(spanString);
    }

    public void trackEvent(String category, String action) {
        // Passes null as the third argument of sendEvent for every drawer event.
        sendEvent(category, action, null);
    }

    private void openStoreListing(String appname) {
        // Opens the store app through the market scheme first. If no app handles it, the same
        // listing and referrer are opened through the web address.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                                     Uri.parse("market://details?id=" + appname + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Ddrawer")));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                                     Uri.parse("http://play.google.com/store/apps/details?id=" + appname + "&referrer=utm_source%3Dmyapps%26utm_medium%3Dbinder%26utm_term%3Ddrawer")));

        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced again after the activity's state is restored, so the indicator matches a drawer
        // that was reopened by the restore.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwarded so the toggle can update its icon after a configuration change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Holds the id and name of one parsed city entry. It is stored in closestCities under its menu
     * item id, and openOtherCity builds a store package from its id.
     */
    private class ClosestCity {
        private String cityId   = "";
        private String cityName = "";

        public ClosestCity(String id, String name) {
            cityId = id;
            cityName = name;
        }

        public String getCityId() {
            return cityId;
        }
    }
}
