package com.beldario.appid903.objects;

/**
 * An address row of the offline address table: its text (the name) and position. An address has
 * no icon.
 */
public class Address extends Favorite {

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public void setIconUrl(String iconUrl) {
    }
}
