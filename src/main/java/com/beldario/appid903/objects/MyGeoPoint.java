/*
 * A serializable map position with an optional zoom level and label. Constructors that omit them
 * leave zoom at 0 and label empty, and only zoom can change afterwards.
 */
package com.beldario.appid903.objects;

import java.io.Serializable;

public class MyGeoPoint implements Serializable{

    private double latitude, longitude;
    private int zoom;
    /**
     * Stays empty unless the four-argument constructor supplies a label; that constructor stores
     * null if given null.
     */
    private String label = "";

    public MyGeoPoint(double latitude, double longitude){
        this.latitude = latitude;
        this.longitude = longitude;
    }
    public MyGeoPoint(double latitude, double longitude, int zoom){
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
    }
    public MyGeoPoint(double latitude, double longitude, int zoom, String label){
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoom = zoom;
        this.label = label;
    }
    public String getLabel(){
        return label;
    }


    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom(){
        return zoom;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


}
