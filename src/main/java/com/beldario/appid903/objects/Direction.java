package com.beldario.appid903.objects;

import java.io.Serializable;

/**
 * One end of a route (start or destination): its position, the name shown for it, and whether it
 * is the user's own position. Kept in the instance state and, as Gson JSON, in the preferences
 * "from_direction_saved"/"to_direction_saved" + appId. A coordinate of 0 means "not set".
 */
public class Direction implements Serializable {

    private double latitude;
    private double longitude;
    private String name;
    private boolean myPosition;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isMyPosition() {
        return myPosition;
    }

    public void setMyPosition(boolean myPosition) {
        this.myPosition = myPosition;
    }

    @Override
    public String toString() {
        return "Direction{" + name + " [" + latitude + ", " + longitude + "], myPosition=" + myPosition + "}";
    }
}
