/*
 * Describes one map point built on Favorite's name, coordinates, type and server id, adding
 * address, author, contact details, opening hours, description, links and gallery credit. A marker
 * can be built from explicit values, from a map of string values read by key, or empty and then
 * filled through setters. Both argument constructors set type to 1, while the empty one leaves
 * type as Favorite sets it.
 */
package com.beldario.appid903.objects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Random;

public class Marker extends Favorite implements Serializable {
    private String mapId = "";
    private String address = "";
    private String author = "";
    private String userPoint = "";
    private String telExt = "";
    private String email = "";
    private String website = "";
    private String openingHours = "";
    private String description = "";
    private String descriptionAuthor = "";
    private String descriptionUrl = "";
    private String moreInfoUrl = "";
    private String iconUrl = "";
    /**
     * Unlike the other fields this one has no default, so it stays null until it is set.
     */
    private String galleryAuthor;

    public Marker(){}

    public Marker(String name, double latitude, double longitude, String mapId, String serverId) {
        // Only the argument constructors mark the marker as type 1.
        this.type = 1;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapId = mapId;
        // mapId is set only here and by no setter; the map constructor leaves it empty.
        this.serverId = serverId;
    }

    public Marker(HashMap<String, String> map) {
        this.type = 1;
        double lat = 0;
        double lng = 0;
        // A missing or unparsable latitude or longitude is left at 0.
        try {
            lat = Double.parseDouble(map.get("latitude"));
        } catch(NumberFormatException | NullPointerException e) {}
        try {
            lng = Double.parseDouble(map.get("longitude"));
        } catch(NumberFormatException | NullPointerException e) {}
        // Text fields are copied as they are, so a key missing from the map stores null over the
        // empty-string default.
        this.iconUrl = map.get("icon_url");
        this.moreInfoUrl = map.get("more_info_url");
        this.serverId = map.get("server_id");
        this.name = map.get("name");
        this.latitude = lat;
        this.longitude = lng;
        this.address = map.get("address");
        this.author = map.get("author");
        // tel_ext wins whenever that key exists, even if it maps to null; only without it is tel
        // used, so a map holding just tel gives telExt the tel value.
        this.telExt = map.containsKey("tel_ext") ? map.get("tel_ext") : map.get("tel");
        this.email = map.get("email");
        this.website = map.get("website");
        this.openingHours = map.get("opening_hours");
        this. description = map.get("description");
        // Unlike the other keys, the description author and description link use camelCase keys.
        this.descriptionAuthor = map.get("descriptionAuthor");
        this.descriptionUrl = map.get("descriptionUrl");
        this.galleryAuthor = map.get("gallery_author");
    }

    /**
     * Replaces serverId with a random int written as text, which may be negative, e.g. "-1583".
     */
    public void generateRandomId() {
        Random r = new Random();
        serverId = String.valueOf(r.nextInt());
    }

    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    /**
     * Setters here store any value, null included, unlike Hotel's text setters.
     */
    public void setMoreInfoUrl(String moreInfoUrl) {
        this.moreInfoUrl = moreInfoUrl;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    public String getMapId() {
        return mapId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getUserPoint() {
        return userPoint;
    }

    public void setUserPoint(String userPoint) {
        this.userPoint = userPoint;
    }

    public String getTelExt() {
        return telExt;
    }

    public void setTelExt(String telExt) {
        this.telExt = telExt;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescriptionAuthor() {
        return descriptionAuthor;
    }

    public void setDescriptionAuthor(String descriptionAuthor) {
        this.descriptionAuthor = descriptionAuthor;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public void setDescriptionUrl(String descriptionUrl) {
        this.descriptionUrl = descriptionUrl;
    }

    public String getGalleryAuthor() {
        return galleryAuthor;
    }

    public void setGalleryAuthor(String galleryAuthor) {
        this.galleryAuthor = galleryAuthor;
    }

    @Override
    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    public String toString() {
        // Null fields print as "null" through %s.
        return String.format("name: %s, address: %s, iconUrl: %s", name, address, iconUrl);
    }
}
