package com.beldario.appid903.objects;

import java.io.Serializable;

/**
 * Base of a point that can be kept by the user: name, position and server id. Serializable, so a
 * subclass passed in an Intent or Bundle keeps these fields. {@code type} tells the kinds apart
 * (Marker sets 1).
 */
public abstract class Favorite implements Serializable {
    protected int type;
    protected String name;
    protected String serverId;
    protected double latitude;
    protected double longitude;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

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

    public String getServerId() {
        return serverId;
    }

    public abstract String getIconUrl();

    public abstract void setIconUrl(String iconUrl);
}
