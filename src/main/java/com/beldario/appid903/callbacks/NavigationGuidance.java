/*
 * Declares what navigation code needs from its host: route checks and requests, spoken
 * announcements, GraphHopper turn instructions, the current location and teardown.
 */
package com.beldario.appid903.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

public interface NavigationGuidance {
    boolean isOnRoute(Location point);

    void announce(String text);

    InstructionList getInstructions();

    boolean requestRoute();

    void useMyLocation(boolean isFrom);
    void deleteRoute(boolean centerOnUser);

    Location getLocation();

    void closeNavigatorFragment();
}
