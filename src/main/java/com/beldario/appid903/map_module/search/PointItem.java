package com.beldario.appid903.map_module.search;

/**
 * One search hit before it is saved to the easy-search table. The type tells which search step
 * found it: "category", "address offline", "address online", "name", "coordinates" or "hotel".
 * Text fields stay null and numbers 0 until set.
 */
public class PointItem {
    private String name;
    private String address;
    private String serverId;
    private String mapId;
    private String type;
    private double latitude;
    private double longitude;
    private int history;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    /**
     * 1 for a row taken from the search history, else 0 (column is_history).
     */
    public int getHistory() {
        return history;
    }
}
