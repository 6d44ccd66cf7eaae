/*
 * Hosts one InfoWindowFragment, found by the tag "InfoWindowActivity", and routes marker data into
 * it. onCreate adds the fragment once if no fragment with that tag exists. Every other method
 * looks it up through findInfoWindowFragment and does nothing when it is absent. A marker opens along
 * showMarkerFromMap or a restored state, then openInfoWindow, then showInfoWindow, which shows the
 * marker, sets sheet state 3 and asks the marker model for data and details. The sheet state and
 * marker are saved in onSaveInstanceState and reopened after a restore; hideInfoWindow sets state 5 and
 * calls the subclass hook onInfoWindowClosed.
 */
package com.beldario.appid903.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.callbacks.EventTracker;
import com.beldario.appid903.callbacks.MarkerController;
import com.beldario.appid903.database.UserTable;
import com.beldario.appid903.fragments.InfoWindowFragment;
import com.beldario.appid903.helper.BottomSheetBehaviorGoogleMapsLike;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.objects.Marker;

import java.util.HashMap;

public abstract class InfoWindowBaseActivity extends AppConstants implements EventTracker, MarkerController {
    /**
     * Created in onCreate and unregistered in onDestroy; every connectivity broadcast calls
     * refreshNetworkState.
     */
    private BroadcastReceiver connectivityReceiver;
    protected SparseArray<HashMap<String, String>> routeData;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The fragment is added only when none with the tag exists, so a recreated activity whose
        // fragment the FragmentManager restored does not get a second copy.
        if(findInfoWindowFragment() == null) {
            LogUtils.debug("InfoWindowActivity", "Create fragment");
            InfoWindowFragment infoWindowFragment = InfoWindowFragment.newInstance(titleColor, appId, "", mediumPadding, panelWidth);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.map_frame_container, infoWindowFragment, "InfoWindowActivity");
            // commitAllowingStateLoss lets the add go through even after state was saved, but such
            // an add is not kept if the activity is then recreated.
            transaction.commitAllowingStateLoss();
        }

        connectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshNetworkState();
            }
        };

        // Must be matched by the unregisterReceiver in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        restoreInfoWindow(savedState);
    }

    private void restoreInfoWindow(Bundle savedState) {
        // Reopens only when a Bundle exists, the saved sheet state is not 5 and the fragment
        // exists. A missing key reads as 0, which is not 5, so the state check also passes when
        // nothing was saved for the window.
        if (savedState != null && savedState.getInt("infowindow_state") != BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED && findInfoWindowFragment() != null) {
            // The marker is reopened one second later on this thread's Handler, reading from the
            // captured Bundle at that time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openInfoWindow((Marker) savedState.getSerializable("infowindow_marker"));
                }
            }, 1000);
        }
    }

    /**
     * Returns the fragment under the tag, or null; the cast assumes nothing else was added with
     * that tag.
     */
    private InfoWindowFragment findInfoWindowFragment() {
        Fragment infoWindowFragment = fragmentManager.findFragmentByTag("InfoWindowActivity");
        if (infoWindowFragment == null) {
            return null;
        }
        return (InfoWindowFragment) infoWindowFragment;
    }

    @Override
    public boolean setInfoWindowAddress(String address) {
        final InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.setTitle(address);
            infoWindowFragment.setAddress(address);
        }
        return true;
    }

    private void openInfoWindow(Marker marker) {
        // The map controls are told the marker is open before the fragment is updated.
        controlsView.onMarkerOpened();
        showInfoWindow(marker);
    }

    @Override
    public void showInfoWindowProgress() {
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.showProgress();
        }
    }

    @Override
    public boolean hideInfoWindowProgress() {
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment != null) {
            infoWindowFragment.hideProgress();
        }
        return true;
    }

    protected void showMarkerFromMap(HashMap<String, String> markerMap) {
        Marker marker;
        // A NullPointerException while building the Marker becomes a toast and nothing opens;
        // other exceptions propagate.
        try {
            marker = new Marker(markerMap);
        } catch (NullPointerException iex) {
            Toast.makeText(this, "Error. Marker is null.", Toast.LENGTH_LONG).show();
            return;
        }
        openInfoWindow(marker);
    }

    private void showInfoWindow(final Marker marker) {
        // Logged even when there is no fragment and nothing is shown.
        analytics.logEvent("openInfoWindowFragment", new Bundle());

        final InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }
        setInfoWindowEnabled(false);
        infoWindowFragment.showMarker(marker);
        infoWindowFragment.setSheetState(BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT);

        // Both requests use the marker's server id; the details request also carries the persisted
        // language.
        mapRequester.fetchMarkerById(marker.getServerId());
        String currentLang = helper.getPersistLang();
        LogUtils.debug("InfoWindowActivity", "lang: " + currentLang);

        mapRequester.loadMapName(marker.getServerId(), currentLang);
    }


    @Override
    public boolean setInfoWindowPages(SparseArray<HashMap<String, String>> routeData) {
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment == null) return false;

        infoWindowFragment.setPageData(routeData);
        return true;
    }

    @Override
    public boolean setInfoWindowSubtitle(String subtitle) {
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment == null) return false;

        infoWindowFragment.setSubtitle(subtitle);
        return true;
    }

    protected boolean isInfoWindowVisible() {
        // Visible means sheet state 4 or 3; any other state, or no fragment, counts as hidden.
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment == null) {
            return false;
        }
        return infoWindowFragment.getSheetState() == BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED ||
                infoWindowFragment.getSheetState() == BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT;
    }

    @Override
    public void editMarker(Marker marker) {
        // The edited marker comes back to onActivityResult under request code 647.
        Intent intent = new Intent(this, EditPointActivity.class);
        intent.putExtra("marker", marker);
        startActivityForResult(intent, 647);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request 647 with RESULT_OK, non-null data and an existing fragment.
        // Example: the editor returns a marker named "Cafe" with server id "12". The user table
        // row with server_id "12" gets name "Cafe", then the fragment title is set and onMarkerRenamed()
        // runs.
        if (requestCode == 647) {
            if (resultCode == Activity.RESULT_OK) {
                if (data == null) return;
                InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
                if (infoWindowFragment == null) return;

                Marker marker = (Marker) data.getSerializableExtra("marker");
                UserTable userTable = new UserTable(this);
                ContentValues updateValues = new ContentValues();
                updateValues.put("name", marker.getName());
                userTable.update(updateValues, "server_id=?", new String[]{marker.getServerId()});
                // The database is closed straight after the single update.
                userTable.closeDatabase();

                infoWindowFragment.setTitle(marker.getName());
                onMarkerRenamed();
                Toast.makeText(this, "Saved", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onNoInternet() {
        controlsView.showMessage(getString(R.string.no_internet_connection));
    }

    @Override
    public void hideInfoWindow() {
        // Without a fragment, only the event and the map controls call happen. Otherwise the sheet
        // goes to state 5, its scroll is reset and the subclass hook runs.
        analytics.logEvent("hideInfoWindow", new Bundle());

        controlsView.onMarkerClosed();
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }
        infoWindowFragment.setSheetState(BottomSheetBehaviorGoogleMapsLike.STATE_COLLAPSED);
        infoWindowFragment.resetScroll();
        onInfoWindowClosed();
    }

    /**
     * Pop InfoWindow
     * */
    protected void popInfoWindow() {
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }
        // popBackStack pops whatever entry is on top. The fragment added in onCreate was not put
        // on the back stack.
        if(infoWindowFragment.isAdded()) {
            fragmentManager.popBackStack();
        }
    }


    private void setInfoWindowEnabled(boolean enable) {
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        if (infoWindowFragment == null) {
            return;
        }
        infoWindowFragment.setSheetLocked(enable);
    }


    @Override
    public void onBackPressed() {
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        // Back first closes an open sheet (state 4 or 3) instead of leaving the screen; otherwise
        // it falls through to AppConstants.onBackPressed.
        if(infoWindowFragment != null &&
                ((infoWindowFragment.getSheetState() == BottomSheetBehaviorGoogleMapsLike.STATE_EXPANDED) ||
                        (infoWindowFragment.getSheetState() == BottomSheetBehaviorGoogleMapsLike.STATE_ANCHOR_POINT))) {
            hideInfoWindow();
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register in onCreate. Unregistering a receiver that was never registered
        // throws IllegalArgumentException.
        unregisterReceiver(connectivityReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        InfoWindowFragment infoWindowFragment = findInfoWindowFragment();
        // Saved only when the fragment exists; restoreInfoWindow reads these two keys back.
        if (infoWindowFragment != null) {
            outState.putInt("infowindow_state", infoWindowFragment.getSheetState());
            outState.putSerializable("infowindow_marker", infoWindowFragment.getMarker());
        }
    }

    @Override
    public abstract void onInfoWindowClosed();
}
