/*
 * Turn-by-turn navigation panel. Before the user presses go it shows the total route length; after
 * that it shows the next maneuver with its distance, an icon and the route length left. The host
 * activity, cast to NavigationGuidance in onAttach, supplies the instructions, the location, the
 * on-route check and speech, and takes close, delete and reroute requests. Positions arrive
 * through onLocationUpdate, which finds the matching instruction, measures distances and hands
 * them to showHint. showHint speaks each instruction at most once near 300 m and once inside 75 m,
 * tracked in two sets that applyArguments clears, and started survives recreation through
 * onSaveInstanceState.
 */
package com.beldario.appid903.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.beldario.appid903.R;
import com.beldario.appid903.helper.DirectionsLang;
import com.beldario.appid903.helper.LogUtils;
import com.beldario.appid903.holders.NavigatorViewHolder;
import com.beldario.appid903.callbacks.NavigationGuidance;

import java.util.HashSet;
import java.util.Locale;

public class NavigatorFragment extends Fragment implements View.OnClickListener {

    private NavigationGuidance listener;
    private NavigatorViewHolder views;
    /**
     * Instructions that already got the close-range announcement. Membership relies on Instruction
     * equality, and the set is emptied only in applyArguments.
     */
    private HashSet<Instruction> announcedInstructions = new HashSet<>();
    /**
     * Instructions that already got the early announcement in the 250 to 350 m window, kept apart
     * so each instruction can get both announcements.
     */
    private HashSet<Instruction> preAnnouncedInstructions = new HashSet<>();
    /**
     * Updated on every location update, even before navigation starts; the reload button refuses
     * to reroute while it is null.
     */
    private Location lastLocation;
    /**
     * False until go is pressed or a saved state restores true. While false, location updates only
     * record lastLocation.
     */
    private boolean started = false;

    /**
     * length is later printed with two decimals and the kilometre abbreviation, so it is expected
     * in kilometres.
     */
    public static NavigatorFragment newInstance(double length, int titleColor, int statusBarHeight) {
        NavigatorFragment f = new NavigatorFragment();
        Bundle args = new Bundle();
        args.putDouble("distance", length);
        args.putInt("titleColor", titleColor);
        args.putInt("statusBarHeight", statusBarHeight);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        Log.d("NavigatorFragment", "onAttach");
        super.onAttach(context);
        try {
            // The host activity must implement NavigationGuidance; any other host fails here with a
            // rethrown ClassCastException.
            listener = (NavigationGuidance) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFavorite");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.navigator, container, false);

        Button goButton = root.findViewById(R.id.navigator_go);
        goButton.setOnClickListener(this);
        Button cancelButton = root.findViewById(R.id.navigator_cancel);
        cancelButton.setOnClickListener(this);

        LinearLayout prepareRoot = root.findViewById(R.id.navigator_prepare_root);
        FrameLayout hintsRoot = root.findViewById(R.id.navigator_hints_root);
        TextView totalDistance = root.findViewById(R.id.navigator_total_distance);
        TextView nextHintDist = root.findViewById(R.id.navigator_next_hint_dist);
        TextView nextHintText = root.findViewById(R.id.navigator_next_hint_text);
        ProgressBar loader = root.findViewById(R.id.navigator_next_hint_loader);
        ImageButton closeButton = root.findViewById(R.id.navigator_close);
        closeButton.setOnClickListener(this);
        Button reloadButton = root.findViewById(R.id.navigator_reload);
        reloadButton.setOnClickListener(this);
        LinearLayout reloadRoot = root.findViewById(R.id.navigator_reload_root);
        LinearLayout navigatorRoot = root.findViewById(R.id.navigator_root);
        ImageView hintIcon = root.findViewById(R.id.navigator_hint_iv);
        TextView infoDistance = root.findViewById(R.id.navigator_info_distance);
        // All views go into one holder that the other methods reach through views. It must exist
        // before applyArguments, which writes into it.
        views = new NavigatorViewHolder(goButton, cancelButton, prepareRoot, hintsRoot, totalDistance, nextHintDist, nextHintText, loader, navigatorRoot, reloadRoot, hintIcon, infoDistance);
        // Besides filling in the arguments, this restores started and, when it was true, resumes
        // navigation at once.
        applyArguments(savedInstanceState);
        return root;
    }

    public void onLocationUpdate(Location location) {
        lastLocation = location;
        // Fetched on every update, so a route replaced by the host is used from the next position
        // on.
        com.graphhopper.util.InstructionList instructions = listener.getInstructions();
        // Before go, without a route or without a fix, the update is only remembered in
        // lastLocation.
        if(started && instructions != null && !instructions.isEmpty() && location != null) {
            // Looks up the instruction for this position with 3000 as the distance limit. A null
            // result leaves the display as it was.
            Instruction instruction = instructions.find(location.getLatitude(), location.getLongitude(), 3000);
            if (instruction != null) {
                // Straight-line metres to the instruction's first point, or -1 when it has no
                // points.
                float meters = distanceToTurn(instruction, location);
                // Route length left: the distance to the turn plus the distances of the found
                // instruction and every later one.
                double meters2 = remainingDistance(instruction, instructions, meters);
                LogUtils.debug("NavigatorFragment", "instruction: " + instruction.toString());
                LogUtils.debug("NavigatorFragment", "sign: " + instruction.getSign());
                // Off route, only the reload panel is shown, and the hint is neither refreshed nor
                // announced. On route the panel is hidden again.
                if(!listener.isOnRoute(location)) {
                    views.reloadRoot.setVisibility(View.VISIBLE);
                } else {
                    views.reloadRoot.setVisibility(View.GONE);
                    showHint(instruction.getTurnDescription(new DirectionsLang(getContext())), meters, instruction, meters2);
                }
            }
        }
    }

    // Adds up the distances of the current instruction and all following ones
    private double remainingDistance(Instruction current, com.graphhopper.util.InstructionList instructions, float distance) {
        // Starts from the straight-line distance. Example: distance 120 with instructions A(500),
        // B(800), C(0) and current B gives 120 + 800 + 0 = 920. If current is not in the list,
        // nothing is added and the result is 120.
        double distance2 = distance;
        boolean startAccumulate = false;
        for (Instruction i : instructions) {
            // Once the first instruction equal to current is found, it and every later one are
            // added.
            if(i.equals(current)) {
                startAccumulate = true;
            }
            if(startAccumulate) {
                distance2 += i.getDistance();
            }
        }
        return distance2;
    }

    private float distanceToTurn(Instruction instruction, Location location) {
        // Measures from the instruction's first point, where the maneuver starts, to the current
        // position.
        if (instruction.getPoints().size() > 0) {
            Location l = new Location("toLocation");
            l.setLatitude(instruction.getPoints().getLatitude(0));
            l.setLongitude(instruction.getPoints().getLongitude(0));
            return l.distanceTo(location);
        }
        // With -1, showHint sees a value below 75, so the close-range announcement fires at once
        // and the distance reads "-1" with the metre abbreviation.
        return -1;
    }

    private void showHint(String turnDescription, double metersFrom, Instruction instruction, double meters2) {
        views.hintLoader.setVisibility(View.GONE);
        views.nextHintText.setText(turnDescription);
        views.nextHintDistance.setVisibility(View.VISIBLE);
        views.nextHintDistance.setText(formatDistance(metersFrom));
        views.infoDistance.setText(formatDistance(meters2));
        // Signs outside -3 to 3 get a null drawable, which clears the icon.
        views.hintIcon.setImageDrawable(getTurnIcon(instruction.getSign()));
        // The close-range announcement fires inside 75 m. Sign 4 also closes the
        // navigator.
        if(metersFrom < 75 && !announcedInstructions.contains(instruction)) {
            // The instruction is added before announcing, so later updates still under 75 m do not
            // repeat it.
            announcedInstructions.add(instruction);
            listener.announce(turnDescription);
            if(instruction.getSign() == 4) {
                listener.closeNavigatorFragment();
            }
        }
        // Early announcement, once per instruction, about 300 m ahead
        if(metersFrom > 250 && metersFrom < 350 && !preAnnouncedInstructions.contains(instruction)) {
            // The window is only 100 m wide. An update sequence that jumps over it, such as 400 m
            // and then 200 m, gives no early announcement.
            preAnnouncedInstructions.add(instruction);
            // Only a Russian default locale gets a fixed Russian distance prefix; every other
            // language hears the plain description.
            if(Locale.getDefault().getLanguage().equals("ru")) {
                listener.announce("Через 300 метров " + turnDescription);
            } else {
                listener.announce(turnDescription);
            }
        }
    }

    /**
     * Signs -3 through 3 map to the seven direction icons, from sharp left to sharp right; any
     * other sign returns null.
     */
    private Drawable getTurnIcon(int sign) {
        switch (sign) {
            case -3:
                return getResources().getDrawable(R.drawable.sharp_left);
            case -2:
                return getResources().getDrawable(R.drawable.left);
            case -1:
                return getResources().getDrawable(R.drawable.slight_left);
            case 0:
                return getResources().getDrawable(R.drawable.ahead);
            case 1:
                return getResources().getDrawable(R.drawable.slight_right);
            case 2:
                return getResources().getDrawable(R.drawable.right);
            case 3:
                return getResources().getDrawable(R.drawable.sharp_right);
            default:
                return null;
        }
    }

    /**
     * Above 1000 m the distance shows in kilometres with two decimals, otherwise in whole metres.
     * For example, 1534 gives "1.53" with the km abbreviation, exactly 1000 gives "1000" with the
     * m abbreviation, and 87.6 gives "88".
     */
    private String formatDistance(double metersFrom) {
        String distance;
        if(metersFrom > 1000) {
            distance = String.format(Locale.getDefault(), "%.2f %s", metersFrom / 1000, getString(R.string.km_abbr));
        } else {
            distance = String.format(Locale.getDefault(), "%.0f %s", metersFrom, getString(R.string.m_abbr));
        }
        return distance;
    }

    public void applyArguments(Bundle savedInstanceState) {
        // Clearing both sets lets a rebuilt view announce every instruction again.
        announcedInstructions.clear();
        preAnnouncedInstructions.clear();
        Bundle args = getArguments();
        if(args != null) {
            double distance = args.getDouble("distance");
            int accentColor = args.getInt("titleColor");
            int statusBarHeight = args.getInt("statusBarHeight");
            LogUtils.debug("NavigatorFragment", "statusBarHeight: " + statusBarHeight);
            views.totalDistance.setText(String.format(Locale.getDefault(), "%.2f %s", distance, getString(R.string.km_abbr)));
            int curApiVersion = Build.VERSION.SDK_INT;
            // The top margin equal to the status bar height is applied only from KitKat on. The
            // cast requires navigatorRoot to sit inside a CoordinatorLayout, or a
            // ClassCastException follows.
            if(curApiVersion >= Build.VERSION_CODES.KITKAT) {
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) views.navigatorRoot.getLayoutParams();
                params.setMargins(0, statusBarHeight, 0, 0);
                views.navigatorRoot.setLayoutParams(params);
            }
            views.hintsRoot.setBackgroundColor(accentColor);
        }
        // Restoring started here, after the views exist, lets startNavigation draw a hint right
        // away.
        if(savedInstanceState != null) {
            started = savedInstanceState.getBoolean("isStarted");
            if(started) {
                startNavigation();
            }
        }
    }

    private void showNavigation() {
        views.prepareRoot.setVisibility(View.GONE);
        views.hintsRoot.setVisibility(View.VISIBLE);
    }

    private void startNavigation() {
        // Swaps the prepare panel for the hints panel. The update then uses the host's current
        // location, so the first hint appears without waiting for the next fix.
        showNavigation();
        onLocationUpdate(listener.getLocation());
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if(id == R.id.navigator_go) {
            // started must be true before startNavigation, or onLocationUpdate would ignore the
            // location it passes.
            started = true;
            startNavigation();
        } else if(id == R.id.navigator_close || id == R.id.navigator_cancel) {
            // Close and cancel both delete the route, passing false, and then close the panel.
            listener.deleteRoute(false);
            listener.closeNavigatorFragment();
        } else if(id == R.id.navigator_reload) {
            // Rerouting needs at least one received location. It closes this panel, tells the host
            // to use the device location, and requests a new route.
            if(lastLocation != null) {
                listener.closeNavigatorFragment();
                listener.useMyLocation(true);
                listener.requestRoute();
            } else {
                Toast.makeText(getContext(), "Error. Location is empty.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        LogUtils.debug("NavigatorFragment", "onSaveInstanceState");
        // applyArguments reads this flag back to resume navigation after the fragment is
        // recreated.
        outState.putBoolean("isStarted", started);
    }
}
