/*
 * Shows a bottom sheet with a selected map marker's details. showMarker stores the marker and
 * fills the icon, title and save star; setPageData then takes per-language pages of text, drops
 * two language codes for the pager, picks the page matching the saved language, and rebuilds the
 * info rows (address, phone, email, website, hours). The sheet's anchor height and the icon row's
 * margin change with whether any page has a description, the premium flag and the screen
 * orientation. Clicks route, share, save, edit, close, open photos or send the current page's text
 * to a translate app. Closing goes through the host's MarkerController.
 */
package com.beldario.appid903.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.appid903.R;
import com.beldario.appid903.activities.PhotosActivity;
import com.beldario.appid903.helper.BottomSheetBehaviorGoogleMapsLike;
import com.beldario.appid903.helper.DimenUtil;
import com.beldario.appid903.helper.Helper;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.helper.Prefs;
import com.beldario.appid903.helper.Settings;
import com.beldario.appid903.callbacks.EventTracker;
import com.beldario.appid903.callbacks.MapListener;
import com.beldario.appid903.callbacks.MarkerController;
import com.beldario.appid903.objects.Marker;
import com.beldario.appid903.views.SmallCircleView;
import com.beldario.appid903.views.StatePagerBase;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

/**
 * Both the pager's page changes and all click handling come to this fragment, so onClick tells the
 * source apart by view id.
 */
public class InfoWindowFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Set by showMarker; setSubtitle, setTitle, setAddress, refreshInfo and the click actions read
     * it without a null check, so showMarker must run before them.
     */
    private Marker marker = null;
    private ViewPager pager;
    private NestedScrollView scrollView;
    private LinearLayout iconContainer;
    private LinearLayout otherLayout;
    private ImageView iconView;
    private BottomSheetBehaviorGoogleMapsLike bottomSheet;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView subtitleView;
    private Button saveButton;
    private FloatingActionButton fab;

    /**
     * Required from the host in onAttach; bindMarker sends an event each time a marker is shown.
     */
    private EventTracker analyticsListener = null;
    /**
     * Required from the host in onAttach; it answers the favorite checks and handles add, remove,
     * edit, hide and close.
     */
    private MarkerController infoListener = null;
    /**
     * Optional: null when the host does not implement MapListener; routeToMarker is the only
     * reader.
     */
    private MapListener actionListener = null;
    /**
     * Filled only from the arguments in initViews; sent as the second value of the open event.
     */
    private String appId = "";
    /**
     * Tint for the action buttons, their drawables and every info row icon; zero until initViews
     * reads the argument.
     */
    private int titleColor = 0;
    /**
     * Margin in pixels around the attribution text, as passed to newInstance.
     */
    private int dp16 = 0;

    /**
     * Description of the page shown in the pager; it is the text sent by openTranslate.
     */
    private String currentText = "";
    /**
     * The unfiltered page maps from setPageData, keyed 0 to n-1; the pager holds a filtered copy,
     * so an index into one may not match the other.
     */
    private SparseArray<HashMap<String, String>> pageData = new SparseArray<>();

    /**
     * Of the arguments written here, initViews reads only titleColor, appId and dp16; a missing
     * titleColor or appId falls back to 0 or "".
     */
    public static InfoWindowFragment newInstance(int primaryColor, String appId, String id, int dp16, int left) {
        final InfoWindowFragment f = new InfoWindowFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("titleColor", primaryColor);
        bundle.putString("appId", appId);
        bundle.putString("userId", id);
        bundle.putInt("dp16", dp16);
        bundle.putInt("dp72", left);
        bundle.putInt("type", 1);
        f.setArguments(bundle);

        return f;
    }

    /**
     * The host activity is cast to the three callback interfaces; a host lacking EventTracker or
     * MarkerController fails here with a ClassCastException, while a missing MapListener only
     * leaves actionListener null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            actionListener = (MapListener) context;
        } catch (ClassCastException e) {
            actionListener = null;
        }

        try {
            analyticsListener = (EventTracker) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onEventSend");
        }

        try {
            infoListener = (MarkerController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnInfoWindow");
        }
    }

    /**
     * All views are bound during creation, so the public setters only work after this has run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.debug("InfoWindowFragment", "onCreateView");
        View view = inflater.inflate(R.layout.infowindow_fragment, container, false);
        initViews(view);
        return view;
    }

    /**
     * Binds views and listeners and builds the sheet behaviour around the scroll view. scrollView
     * must be found before BottomSheetBehaviorGoogleMapsLike.from wraps it, and bottomSheet must
     * exist before updateAnchor sets its anchor. The pager adapter uses the activity's fragment
     * manager rather than this fragment's own.
     */
    public void initViews(View view) {
        LogUtils.debug("InfoWindowFragment", "initFragment");
        final Bundle arguments = getArguments();
        if (arguments != null) {
            titleColor = arguments.getInt("titleColor", 0);
            appId = arguments.getString("appId", "");
            dp16 = arguments.getInt("dp16");
        }
        iconContainer = (LinearLayout) view.findViewById(R.id.infowindow_fragment_icon_container);
        otherLayout = (LinearLayout) view.findViewById(R.id.infowindow_fragment_other);
        titleView = (TextView) view.findViewById(R.id.map_list_title);
        titleView.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.infowindow_fragment_pb);
        iconView = (ImageView) view.findViewById(R.id.infowindow_fragment_icon);
        iconView.setOnClickListener(this);
        subtitleView = (TextView) view.findViewById(R.id.map_list_subtitle);
        scrollView = (NestedScrollView) view.findViewById(R.id.infowindow_fragment_sv);
        scrollView.setOnClickListener(this);
        resetScroll();
        bottomSheet = BottomSheetBehaviorGoogleMapsLike.from(scrollView);
        bottomSheet.addBottomSheetCallback(new InfoSheetCallback());
        updateAnchor(false);
        pager = (ViewPager) view.findViewById(R.id.infowindow_fragment_pager);
        pager.addOnPageChangeListener(this);
        final InfoPagerAdapter pagerAdapter = new InfoPagerAdapter(getActivity().getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        saveButton = (Button) view.findViewById(R.id.infowindow_fragment_save);
        saveButton.setOnClickListener(this);
        Button button = (Button) view.findViewById(R.id.infowindow_fragment_direction);
        button.setTextColor(titleColor);
        button.setCompoundDrawablesWithIntrinsicBounds(null, getTintedDrawable(R.drawable.ic_directions_black_24dp), null, null);
        button.setOnClickListener(this);
        button = (Button) view.findViewById(R.id.infowindow_fragment_share);
        button.setTextColor(titleColor);
        button.setCompoundDrawablesWithIntrinsicBounds(null, getTintedDrawable(R.drawable.ic_share_white_24dp), null, null);
        button.setOnClickListener(this);
        fab = (FloatingActionButton) view.findViewById(R.id.infowindow_fragment_fab);
        fab.setOnClickListener(this);
        initCloseButton(view);

        // The sheet starts in state 5, the same hidden value getSheetState reports before a view
        // exists.
        bottomSheet.setState(5);
    }

    public void showProgress() {
        progressBar.setVisibility(ProgressBar.VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(ProgressBar.GONE);
    }

    /**
     * The anchor is a distance from the top: the display height minus the part of the sheet that
     * should show. Edit mode uses the taller expanded height, so the anchor sits higher on screen.
     */
    private void updateAnchor(boolean editMode) {
        if (editMode) {
            bottomSheet.setAnchorPoint(DimenUtil.getDisplayHeightPx() - getExpandedHeightPx());
        } else {
            bottomSheet.setAnchorPoint(DimenUtil.getDisplayHeightPx() - getCollapsedHeightPx());
        }
    }

    /**
     * Status bar plus 150 dp, with 50 dp more for non-premium users. With a 72 px status bar and
     * 150 dp and 50 dp converting to 450 and 150 px, this gives 72 + 450 + 150 = 672 px, so a 1920
     * px display anchors at 1248.
     */
    private int getCollapsedHeightPx() {
        if (Prefs.isPremium()) {
            return DimenUtil.getStatusBarHeightPx(getContext()) + DimenUtil.roundedDpToPx(150.0F);
        } else {
            return DimenUtil.getStatusBarHeightPx(getContext()) + DimenUtil.roundedDpToPx(150.0F) + DimenUtil.roundedDpToPx(50.0F);
        }
    }

    /**
     * Like the collapsed height, but the content part is 250 dp in portrait and 150 dp in
     * landscape, again with 50 dp more for non-premium users.
     */
    private int getExpandedHeightPx() {
        int roundedDpToPx;

        if (!isPortrait()) {
            roundedDpToPx = 150;
        } else {
            roundedDpToPx = 250;
        }

        if (Prefs.isPremium()) {
            return DimenUtil.getStatusBarHeightPx(getContext()) + DimenUtil.roundedDpToPx(roundedDpToPx);
        } else {
            return DimenUtil.getStatusBarHeightPx(getContext()) + DimenUtil.roundedDpToPx(roundedDpToPx) + DimenUtil.roundedDpToPx(50.0F);
        }

    }

    private boolean isPortrait() {
        return getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * A locked sheet also hides the pager; the hidden-state callback locks it and something
     * outside must unlock it before page content shows again.
     */
    public void setSheetLocked(boolean locked) {
        bottomSheet.setLocked(locked);
        if (locked) {
            pager.setVisibility(View.GONE);
        } else {
            pager.setVisibility(View.VISIBLE);
        }
    }

    public Marker getMarker() {
        return marker;
    }

    /**
     * Null-safe so it can be called before the view is created.
     */
    public void resetScroll() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * The pencil on the title appears only for saved markers, which is the case where a title
     * click has a marker to edit.
     */
    private void showEditIcon() {
        if (titleView != null) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_edit_black_24dp, 0);
        }
    }

    private void hideEditIcon() {
        if (titleView != null) {
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    /**
     * The close button's pressed background is opaque white, written as ARGB.
     */
    private void initCloseButton(View view) {
        SmallCircleView button = (SmallCircleView) view.findViewById(R.id.infowindow_fragment_close);
        button.setPressedBackground(0xFFFFFFFF);
        button.setImageResource(R.drawable.ic_close_black_24dp);
        button.setOnClickListener(this);
    }

    /**
     * The shared text is a link whose query holds "lat,lon(name)", falling back to "lat,lon(lat,
     * lon)" when the name is null or empty, then the app's package name. For 48.1, 11.5 and the
     * name Cafe, the part encoded as UTF-8 is "48.1,11.5(Cafe)", which becomes
     * "48.1%2C11.5%28Cafe%29".
     */
    private void shareMarker() {

        String apn = "&apn=" + getContext().getPackageName();
        String name;

        // marker is dereferenced directly, so sharing needs showMarker to have run first.
        if (marker.getName() != null && !marker.getName().isEmpty()) {
            name = marker.getLatitude() + "," + marker.getLongitude() + "(" + marker.getName() + ")";
        } else {
            name = marker.getLatitude() + "," + marker.getLongitude() + "(" + marker.getLatitude() + ", " + marker.getLongitude() + ")";
        }
        // UTF-8 is always present on Android, but the checked exception still has to be caught;
        // the share is then dropped with a toast.
        String encodedName;
        try {
            encodedName = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Toast.makeText(getContext(), "Error", Toast.LENGTH_LONG).show();
            return;
        }

        String link = "https://share.example/?link=http://www.maps.example?0,0?q=" + encodedName + apn;
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_TEXT, link);
        i.setType("text/plain");
        // ACTION_SEND is started from the context with no chooser wrapper; the system shows its
        // own picker when several apps match.
        getContext().startActivity(i);
    }

    /**
     * Rows are appended in a fixed order: address, phone, email, website, opening hours. A value
     * is skipped when null or empty; only the address is trimmed first, so a phone value of spaces
     * still gets a row. Each row is linked for its own kind of data and gets a titleColor icon.
     * Callers clear otherLayout first, because rows are only ever added.
     */
    private void addInfoRows(LayoutInflater inflater, Marker marker) {
        String phone = marker.getTelExt();
        String email = marker.getEmail();
        String website = marker.getWebsite();
        String openingHours = marker.getOpeningHours();
        String address = marker.getAddress();
        // The address goes through addInfoRow, which adds it with full width and no Linkify.
        if (address != null && !address.trim().isEmpty()) {
            LogUtils.debug("InfoWindowFragment", "add address row 1");
            addInfoRow(inflater, address, R.drawable.ic_place_black_24dp);
        }
        TextView tv;
        ImageView icon;
        if (phone != null && !phone.isEmpty()) {
            View v = inflater.inflate(R.layout.info_window_item, otherLayout, false);
            tv = (TextView) v.findViewById(R.id.info_window_item_tv);
            tv.setText(phone);
            // Linkify turns matching phone numbers in the text into tappable links; text it cannot
            // match stays plain.
            Linkify.addLinks(tv, Linkify.PHONE_NUMBERS);
            icon = (ImageView) v.findViewById(R.id.info_window_item_icon);
            icon.setImageResource(R.drawable.ic_local_phone_black_24dp);
            icon.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP));
            otherLayout.addView(v);
        }
        if (email != null && !email.isEmpty()) {
            View v = inflater.inflate(R.layout.info_window_item, otherLayout, false);
            tv = (TextView) v.findViewById(R.id.info_window_item_tv);
            tv.setText(email);
            Linkify.addLinks(tv, Linkify.EMAIL_ADDRESSES);
            icon = (ImageView) v.findViewById(R.id.info_window_item_icon);
            icon.setImageResource(R.drawable.ic_email_black_24dp);
            icon.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP));
            otherLayout.addView(v);
        }
        // setLinksClickable lets the web link open from the row.
        if (website != null && !website.isEmpty()) {
            View v = inflater.inflate(R.layout.info_window_item, otherLayout, false);
            tv = (TextView) v.findViewById(R.id.info_window_item_tv);
            tv.setText(website);
            Linkify.addLinks(tv, Linkify.WEB_URLS);
            tv.setLinksClickable(true);
            icon = (ImageView) v.findViewById(R.id.info_window_item_icon);
            icon.setImageResource(R.drawable.ic_http_black_24dp);
            icon.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP));
            otherLayout.addView(v);
        }
        LogUtils.debug("InfoWindowFragment", "openingHours: " + openingHours);
        // Opening hours are plain text, with no link.
        if (openingHours != null && !openingHours.isEmpty()) {
            View v = inflater.inflate(R.layout.info_window_item, otherLayout, false);
            tv = (TextView) v.findViewById(R.id.info_window_item_tv);
            tv.setText(openingHours);
            icon = (ImageView) v.findViewById(R.id.info_window_item_icon);
            icon.setImageResource(R.drawable.ic_access_time_black_24dp);
            icon.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP));
            otherLayout.addView(v);
        }
    }

    /**
     * Inflates a row without attaching it, sets text and tinted icon, then adds it with
     * MATCH_PARENT width and WRAP_CONTENT height.
     */
    private void addInfoRow(LayoutInflater inflater, String info, int drawable) {
        View v = inflater.inflate(R.layout.info_window_item, otherLayout, false);
        TextView tv = (TextView) v.findViewById(R.id.info_window_item_tv);
        tv.setText(info);
        ImageView icon = (ImageView) v.findViewById(R.id.info_window_item_icon);
        icon.setImageResource(drawable);
        icon.setColorFilter(new PorterDuffColorFilter(titleColor, PorterDuff.Mode.SRC_ATOP));
        LinearLayout.LayoutParams linParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Before initViews has run, otherLayout is null and the row is dropped.
        if (otherLayout != null) {
            LogUtils.debug("InfoWindowFragment", "add address row 2");
            otherLayout.addView(v, linParams);
        }
    }

    /**
     * The field is set before binding, so even a null marker replaces the old one while bindMarker
     * leaves the views as they were.
     */
    public void showMarker(Marker marker) {
        LogUtils.debug("InfoWindowFragment", "updateInfoWindow: " + marker);
        this.marker = marker;
        bindMarker(marker);
    }

    /**
     * With no description to show, the fab and pager go, the anchor drops to the collapsed height
     * and the icon row sits 166 dp above the bottom.
     */
    private void hideSheetContent() {
        fab.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        updateAnchor(false);
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) iconContainer.getLayoutParams();
        params.bottomMargin = DimenUtil.roundedDpToPx(166.0F);
        iconContainer.setLayoutParams(params);
    }

    /**
     * Requires the translate package to answer the text-processing intent and an SDK of M or
     * above, which openTranslate targets.
     */
    private boolean supportsProcessText() {
        // hasTranslateApp queries the package manager each time, so each call to this check does
        // so as well.
        return hasTranslateApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Mirrors hideSheetContent: pager shown, anchor raised to the expanded height, and the icon
     * row lifted to 266 dp in portrait, or kept at 166 dp in landscape where the expanded content
     * is only 150 dp.
     */
    private void showSheetContent() {
        if (supportsProcessText()) {
            showFabDelayed();
        } else {
            fab.setVisibility(View.GONE);
        }
        pager.setVisibility(View.VISIBLE);
        updateAnchor(true);
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) iconContainer.getLayoutParams();
        if (isPortrait()) {
            params.bottomMargin = DimenUtil.roundedDpToPx(266.0F);
        } else {
            params.bottomMargin = DimenUtil.roundedDpToPx(166.0F);
        }
        iconContainer.setLayoutParams(params);
    }

    /**
     * The fab appears 250 ms later on the looper of the calling thread; the runnable is not
     * cancelled, so it shows the fab even if the sheet changed in the meantime.
     */
    private void showFabDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fab.setVisibility(View.VISIBLE);
            }
        }, 250L);
    }

    /**
     * True as soon as one page's "description" is non-empty; an empty array gives false. The loop
     * reads by key 0 to size-1, which matches how the page arrays are filled.
     */
    private boolean hasDescriptions(SparseArray<HashMap<String, String>> data) {
        for (int count = 0; count < data.size(); count++) {
            if (!data.get(count).get("description").isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Address, three spaces, then latitude and longitude, e.g. "Main St   48.1,11.5"; it reads
     * marker, so showMarker must come first.
     */
    public void setSubtitle(String address) {
        String lat = String.valueOf(marker.getLatitude());
        String lon = String.valueOf(marker.getLongitude());
        subtitleView.setText(String.format("%s   %s,%s", address, lat, lon));
    }

    /**
     * Order matters here: sheet content is set from the unfiltered data, the old rows are cleared,
     * the adapter gets the filtered pages and is told to rebuild, the saved language is selected,
     * and only then are rows and attribution added to the cleared layout.
     */
    public void setPageData(SparseArray<HashMap<String, String>> data) {
        LogUtils.debug("MyFragmentStatePager", "updateFragmentData");
        pageData = data;
        boolean hasDescription = hasDescriptions(data);

        if (!hasDescription) {
            hideSheetContent();
        } else {
            showSheetContent();
        }

        // Clearing first keeps a second call from stacking another copy of every row.
        otherLayout.removeAllViews();

        InfoPagerAdapter adapter = ((InfoPagerAdapter) pager.getAdapter());
        adapter.setPages(filterLangs(data));

        // Because getItemPosition returns POSITION_NONE, this rebuilds every page fragment instead
        // of keeping the old ones.
        adapter.notifyDataSetChanged();

        // The index is searched in the filtered pages the pager holds.
        int langIndex = findLangIndex(adapter.pages);
        pager.setCurrentItem(langIndex);

        // An empty data set leaves the more-info URL, the rows and the current text as they were.
        if (data.size() != 0) {
            // The more-info URL and the info rows come from the first unfiltered entry, even when
            // that entry's language was filtered out of the pager.
            marker.setMoreInfoUrl(pageData.get(0).get("more_info_url"));
            // If every entry was filtered out, no page exists at index 0, so page is null and the
            // current text becomes "".
            HashMap<String, String> page = adapter.pages.get(langIndex);
            // The rows are built from a new Marker made from the first page map, not from the
            // marker field that refreshInfo later uses.
            addInfoRows(getLayoutInflater(), new Marker(data.get(0)));
            setCurrentText(page != null ? page.get("description") : "");
        }

        // The attribution comes after the rows so it stays at the bottom of the list.
        if (!hasDescription) {
            addOsmAttribution(otherLayout);
        }
    }

    /**
     * Returns the first page whose "lang" equals the saved language, or 0 when none does or the
     * array is empty.
     */
    private int findLangIndex(SparseArray<HashMap<String, String>> data) {
        for (int count = 0; count < data.size(); count++) {
            Helper helper = new Helper(getContext());
            String persistLang = helper.getPersistLang();
            if (persistLang.equals(data.get(count).get("lang"))) {
                return count;
            }
        }
        return 0;
    }

    // Drops the "zz" and "zx" language entries from the pages shown in the pager
    private SparseArray<HashMap<String, String>> filterLangs(SparseArray<HashMap<String, String>> data) {
        // append with key filtered.size() keeps keys dense from 0, which the adapter needs since
        // it looks up pages by pager position. For lang values en, zz, de, zx the result is 0 → en
        // and 1 → de.
        SparseArray<HashMap<String, String>> filtered = new SparseArray<>();

        for (int count = 0; count < data.size(); count++) {
            if (!data.get(count).get("lang").equals("zz") && !data.get(count).get("lang").equals("zx")) {
                filtered.append(filtered.size(), data.get(count));
            }
        }

        return filtered;
    }

    /**
     * The icon loads through Picasso from the URL built by Settings.url; with no icon URL the icon
     * view is hidden. A null name leaves the previous title in place.
     */
    private void bindMarker(Marker marker) {
        if (marker == null) {
            return;
        }
        if (marker.getIconUrl() != null && !marker.getIconUrl().isEmpty()) {
            iconView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(Settings.url(marker.getIconUrl())).error(R.drawable.ic_signal_wifi_off_black_40dp).into(iconView, new Callback() {
                @Override
                public void onSuccess() {
                    // A loaded photo fills the square by cropping.
                    iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    iconView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                }

                @Override
                public void onError() {
                    // The error drawable is centred without cropping instead, on the same grey
                    // background.
                    iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iconView.setBackgroundColor(Color.parseColor("#D3D3D3"));
                }
            });
        } else {
            iconView.setVisibility(View.GONE);
        }

        String title = marker.getName();
        if (title != null) {
            titleView.setText(title.toString());
        }

        // The open event is sent on every bind, including a rebind of the same marker.
        analyticsListener.sendEvent("open infowindow", appId, marker.getServerId());
        updateSaveButton();
    }

    /**
     * The info window is hidden before routing starts. The direction screen is opened only when
     * turn mode is off, then the route is set from the user's location to the marker and
     * requested.
     */
    private void routeToMarker() {
        analyticsListener.sendEvent("map", "info window", "routing press");
        infoListener.hideInfoWindow();

        if (!Prefs.isTurnEnabled()) {
            actionListener.openDirectionFragment(false);
        }

        actionListener.useMyLocation(true);
        actionListener.setToLocation(marker.getLatitude(), marker.getLongitude(), marker.getName());
        actionListener.requestRoute();
    }

    /**
     * Only the title view is null-checked; the marker must already be set.
     */
    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
        marker.setName(title);
    }

    /**
     * The new address is stored on the marker and all rows are rebuilt so the address row shows
     * it.
     */
    public void setAddress(String address) {
        marker.setAddress(address);
        refreshInfo();
    }

    /**
     * Rebuilds the info rows from the marker, for example after setAddress.
     */
    public void refreshInfo() {
        otherLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        addInfoRows(inflater, marker);
        if (!hasDescriptions(pageData)) {
            addOsmAttribution(otherLayout);
        }
    }

    /**
     * The state values are those of BottomSheetBehaviorGoogleMapsLike; 5 is the one initViews and
     * the callback treat as hidden.
     */
    public void setSheetState(int state) {
        bottomSheet.setState(state);
    }

    /** A fragment restored with its host has no sheet until its view is made: it counts as hidden (5). */
    public int getSheetState() {
        return bottomSheet == null ? 5 : bottomSheet.getState();
    }

    /**
     * Filled star and the title's edit pencil for a saved marker, an outlined star and no pencil
     * otherwise; the text and drawable take titleColor.
     */
    private void updateSaveButton() {
        saveButton.setTextColor(titleColor);
        if (infoListener.isFavorite(marker.getServerId())) {
            saveButton.setCompoundDrawablesWithIntrinsicBounds(null, getTintedDrawable(R.drawable.ic_star_black_24dp), null, null);
            showEditIcon();
        } else {
            saveButton.setCompoundDrawablesWithIntrinsicBounds(null, getTintedDrawable(R.drawable.ic_star_border_black_24dp), null, null);
            hideEditIcon();
        }
    }

    /**
     * A saved marker is removed and the star turns outlined; otherwise the marker is added and
     * the star turns filled, as updateSaveButton shows it.
     */
    private void toggleSaved(Button button) {
        // The favorite check runs before the change, so the drawable set afterwards shows the new
        // state.
        if (infoListener.isFavorite(marker.getServerId())) {
            infoListener.removeMarker(marker);
            button.setCompoundDrawablesWithIntrinsicBounds(null, getTintedDrawable(R.drawable.ic_star_border_black_24dp), null, null);
            hideEditIcon();
        } else {
            infoListener.addMarker(marker);
            button.setCompoundDrawablesWithIntrinsicBounds(null, getTintedDrawable(R.drawable.ic_star_black_24dp), null, null);
            showEditIcon();
        }
    }

    /**
     * DrawableCompat.wrap makes the drawable tintable on every supported API level before
     * titleColor is applied.
     */
    private Drawable getTintedDrawable(int resId) {
        Drawable saved = DrawableCompat.wrap(getResources().getDrawable(resId));
        DrawableCompat.setTint(saved, titleColor);
        return saved;
    }

    /**
     * Each branch compares the id on its own; ids differ, so at most one action runs, and a click
     * on the scroll view returns early.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.infowindow_fragment_direction) {
            routeToMarker();
        }
        if (id == R.id.infowindow_fragment_share) {
            shareMarker();
        }
        if (id == R.id.infowindow_fragment_save) {
            toggleSaved((Button) v);
        }
        if (id == R.id.infowindow_fragment_sv) {
            return;
        }
        // This toggle switches the sheet between states 5 and 4.
        if (id == R.id.infowindow_fragment_ll) {
            if (bottomSheet.getState() == 5) {
                bottomSheet.setState(4);
            } else {
                bottomSheet.setState(5);
            }
        }
        if (id == R.id.map_list_title) {
            infoListener.editMarker(marker);
        }
        if (id == R.id.infowindow_fragment_close) {
            infoListener.hideInfoWindow();
        }
        if (id == R.id.infowindow_fragment_fab) {
            openTranslate();
        }
        if (id == R.id.infowindow_fragment_icon) {
            // The photos screen gets the more-info URL that setPageData stored on the marker;
            // without a connection the host is told instead.
            if (new Helper(getContext()).isInternetAvailable()) {
                Intent intent = new Intent(getContext(), PhotosActivity.class);
                intent.putExtra("url", marker.getMoreInfoUrl());
                startActivity(intent);
            } else {
                infoListener.onNoInternet();
            }
        }
    }

    /**
     * A match is found by package name among the activities that answer the sample text-processing
     * intent.
     */
    private boolean hasTranslateApp() {
        List<ResolveInfo> resolveInfos = queryProcessTextActivities();
        for (ResolveInfo info : resolveInfos) {
            if (info.activityInfo.packageName.equals("com.google.android.apps.translate")) {
                return true;
            }
        }
        return false;
    }

    /**
     * ACTION_PROCESS_TEXT and its extras need API level M; supportsProcessText keeps the fab, the
     * only way here, hidden below that level.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void openTranslate() {
        if (marker == null) {
            return;
        }
        // The query runs again at click time, so the result stays correct even if the app was
        // removed after the fab was shown.
        List<ResolveInfo> resolveInfos = queryProcessTextActivities();
        for (ResolveInfo info : resolveInfos) {
            if (info.activityInfo.packageName.equals("com.google.android.apps.translate")) {
                LogUtils.debug("InfoWindowFragment", "currentText.length(): " + currentText.length());
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PROCESS_TEXT);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, true);
                // The text is passed read-only, so the other app only shows a result and returns
                // nothing here.
                intent.putExtra(Intent.EXTRA_PROCESS_TEXT, truncateText(currentText));
                // The class name makes the intent explicit, so it goes straight to the translate
                // activity instead of a chooser.
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                startActivity(intent);
            }
        }
    }

    /**
     * Non-premium users get at most 50 characters and premium users at most 5000: a 120-character
     * text becomes 50 characters without premium, a 6000-character one 5000 with it, and 300
     * characters pass unchanged with premium.
     */
    private String truncateText(String text) {
        if (!Prefs.isPremium() && (text.length() > 50)) {
            return text.substring(0, 50);
        }

        if (text.length() > 5000) {
            return text.substring(0, 5000);
        }

        return text;
    }

    // Sample text-processing intent, used only to find the activities that can handle it
    private Intent buildProcessTextIntent() {
        return new Intent()
                .setAction(Intent.ACTION_PROCESS_TEXT)
                .putExtra(Intent.EXTRA_TEXT, "Привет")
                .setType("text/plain");
    }

    /**
     * Matches activities for a plain-text ACTION_PROCESS_TEXT intent with no extra flags.
     */
    private List<ResolveInfo> queryProcessTextActivities() {
        PackageManager pm = getContext().getPackageManager();
        return pm.queryIntentActivities(buildProcessTextIntent(), 0);
    }

    /**
     * Adds a clickable attribution link in blue. LinkMovementMethod is what makes the anchor in
     * the HTML open when tapped; setLinksClickable alone would not.
     */
    private void addOsmAttribution(LinearLayout linearLayout) {
        Log.d("InfoWindowFragment", "addOSMAuthor");
        TextView attribution = new TextView(getContext());
        attribution.setMovementMethod(LinkMovementMethod.getInstance());
        attribution.setLinksClickable(true);
        attribution.setText(Html.fromHtml("<a href=\"http://www.openstreetmap.org/copyright\">© OpenStreetMap contributors</a>"));
        attribution.setTextColor(0xFF0000FF);

        LinearLayout.LayoutParams linParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // dp16 is already in pixels, so it is used as the margin on all four sides as it stands.
        linParams.setMargins(dp16, dp16, dp16, dp16);
        linearLayout.addView(attribution, linParams);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Set from setPageData and each page selection; openTranslate reads it when the fab is tapped.
     */
    private void setCurrentText(String currentText) {
        this.currentText = currentText;
    }

    /**
     * The position is a pager index into the filtered pages; their text is the one to translate.
     */
    @Override
    public void onPageSelected(int position) {
        // pages is keyed 0 to n-1, so the position gives the page map directly.
        setCurrentText(((InfoPagerAdapter) pager.getAdapter()).pages.get(position).get("description"));
    }

    /**
     * The fab stays hidden while the pager is dragged or settling, and shows 250 ms after it goes
     * idle when a translate app is there.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        LogUtils.debug("InfoWindowFragment", "onPageScrollStateChanged: " + state);
        if (state == ViewPager.SCROLL_STATE_IDLE && supportsProcessText()) {
            showFabDelayed();
        } else {
            fab.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Pager adapter over the filtered page maps; getItem, getPageTitle and getServerId all read
     * pages by position.
     */
    private class InfoPagerAdapter extends StatePagerBase {

        /**
         * Read directly by the outer class, which uses it as the filtered list for index lookups
         * and page selection.
         */
        SparseArray<HashMap<String, String>> pages = new SparseArray<>();

        public InfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Only replaces the data; the caller must call notifyDataSetChanged for the pager to
         * rebuild.
         */
        public void setPages(SparseArray<HashMap<String, String>> data) {
            pages = data;
        }

        /**
         * Each page fragment gets its description and the same MarkerController the outer fragment
         * uses.
         */
        @Override
        public Fragment getItem(int position) {
            String desc = pages.get(position).get("description");
            final InfoWindowPagerFragment pagerFragment = InfoWindowPagerFragment.newInstance(desc);
            pagerFragment.setListener(infoListener);
            return pagerFragment;
        }

        @Override
        public Parcelable saveState() {
            return super.saveState();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public String getServerId(int position) {
            return pages.get(position).get("server_id");
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pages.get(position).get("lang");
        }


        /**
         * POSITION_NONE marks every existing page as gone, which makes notifyDataSetChanged
         * rebuild all of them after setPages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Follows sheet state changes: states 3 and 4 show the icon row; state 5 tears down the
     * sheet's content and tells the host.
     */
    private class InfoSheetCallback extends BottomSheetBehaviorGoogleMapsLike.BottomSheetCallback {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            if (newState == 3) {
                iconContainer.setVisibility(View.VISIBLE);
            } else if (newState == 4) {
                iconContainer.setVisibility(View.VISIBLE);
            } else if (newState == 5) {
                iconContainer.setVisibility(View.GONE);
                // On hiding, the sheet locks and its pager goes, the content and anchor reset, and
                // the host is told the window is hidden and then closed, in that order.
                setSheetLocked(true);
                hideSheetContent();
                infoListener.onInfoWindowHidden();
                infoListener.onInfoWindowClosed();
            }
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {

        }
    }
}
