/*
 * Drives the search bar inside the toolbar. The constructor keeps references to views owned by the
 * host and requires the context to implement UiListener, then initViews sets the hint, the cursor
 * and the clear button and hides the bar. setSearchOpen switches between the open search state and
 * the normal toolbar. It locks or unlocks the drawer, hides or shows the search menu item set by
 * setMenu, and shows or hides the keyboard, while the host is told through UiListener callbacks.
 */
package com.beldario.appid903.search;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.appid903.R;
import com.beldario.appid903.callbacks.UiListener;
import com.beldario.appid903.views.MapControlsView;

import java.lang.reflect.Field;

public class ToolbarSearch {

    private Context context;
    private Toolbar toolbar;
    private Menu menu;
    private LinearLayout searchBar;
    private EditText searchField;
    protected boolean drawerEnabled = true;
    private boolean keepOpen = false;
    private ProgressBar progressBar;
    private ImageView clearButton;
    private ListView resultsList;
    private TextView noResultsView;
    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private MapControlsView searchOverlay;
    private UiListener callbacks;

    public ToolbarSearch(Context context, Toolbar toolbar, LinearLayout searchBar, EditText searchField,
                         ImageView clearButton, ProgressBar progressBar, DrawerLayout drawerLayout,
                         android.support.v7.app.ActionBarDrawerToggle drawerToggle, ListView resultsList,
                         TextView noResultsView, MapControlsView searchOverlay) {

        this.context = context;
        this.toolbar = toolbar;
        this.searchBar = searchBar;
        this.searchField = searchField;
        this.clearButton = clearButton;
        this.progressBar = progressBar;
        this.drawerToggle = drawerToggle;
        this.drawerLayout = drawerLayout;
        this.resultsList = resultsList;
        this.noResultsView = noResultsView;
        this.searchOverlay = searchOverlay;

        // The context must implement UiListener, because all host reactions to search actions go
        // through it.
        try {
            callbacks = (UiListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnToolbarSearch");
        }

        initViews();
    }


    public void setProgressVisibility(final int progressVisibility) {
        progressBar.setVisibility(progressVisibility);
    }


    /**
     * Inits toolbar elements - ClearButton, ProgressBar and EditText
     */
    protected void initViews() {

        // The hint joins three strings with commas and lower-cases the second and third, giving a
        // form like "Address, category, name".
        String hint = context.getResources().getString(R.string.address) + ", " +
                context.getResources().getString(R.string.category).toLowerCase() + ", " +
                context.getResources().getString(R.string.name).toLowerCase();
        searchField.setHint(hint);

        // Sets the cursor drawable through a private TextView field. If the field is not present,
        // the exception is swallowed and the default cursor stays.
        try {
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchField, R.drawable.cursor);
        } catch (Exception ignored) {

        }

        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                noResultsView.setVisibility(View.GONE);
                callbacks.applyPending();

                // With keepOpen set, clearing only empties the text and the host view stays
                // expanded.
                if(!keepOpen) {
                    callbacks.setExpanded(false);
                }
                searchField.setText("");
            }
        });

        searchBar.setVisibility(View.GONE);
    }

    public boolean isDrawerEnabled() {
        return drawerEnabled;
    }

    /**
     * The menu may arrive after construction, so setSearchOpen checks it for null and then skips
     * the menu item toggle.
     */
    public void setMenu(Menu menu) {
        Log.d("ToolbarSearch", "menu.size() 2: " + menu.size());
        this.menu = menu;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    /**
     * Opens or closes Search View
     * @param state - true to open Search View, false to close
     */
    public void setSearchOpen(final boolean state) {

        if (state) {

            searchOverlay.setSearchActive(true);

            // Locking the drawer closed keeps a swipe from opening it while the search field has
            // focus. isDrawerEnabled reports this flag to callers.
            drawerEnabled = false;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

            if (menu != null) {
                Log.d("ToolbarSearch", "menu.size() 3: " + menu.size());
                MenuItem item = menu.findItem(R.id.action_bar_search);
                if(item != null) {
                    item.setVisible(false);
                }
            }

            searchBar.setVisibility(View.VISIBLE);
            callbacks.showDialog();
            searchField.requestFocus();

            // To show soft keyboard
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
                    searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
                }
            }, 200);

        } else {

            Log.d("ToolbarSearch", "Close search view");
            callbacks.showMessage("displaySearchView");
            callbacks.refreshView();
            searchOverlay.setSearchVisible(false);

            // Closing undoes each step of opening: it unlocks the drawer, clears the results
            // adapter and text, hides the bar and shows the search menu item again.
            drawerEnabled = true;

            resultsList.setAdapter(null);
            resultsList.setVisibility(View.GONE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            searchField.setText("");
            searchBar.setVisibility(View.GONE);

            if (menu != null) {
                MenuItem item = menu.findItem(R.id.action_bar_search);
                if(item != null) {
                    item.setVisible(true);
                }
            }

            callbacks.setActive(true);
            callbacks.dismiss();

            // The keyboard is hidden through the field's window token, which only works while the
            // field is still attached to a window.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
        }
    }
}
