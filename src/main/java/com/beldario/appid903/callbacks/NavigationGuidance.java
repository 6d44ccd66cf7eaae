package com.beldario.appid903.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

public interface NavigationGuidance {
    /**
     * Implementations decide from one Location whether guidance stays on the current route.
     */
    boolean isOnRoute(Location point);

    void announce(String text);

    InstructionList getInstructions();

    boolean isRunning();

    void setLocked(boolean result);
    void setMuted(boolean result);

    Location getLocation();

    void recalculate();
}
