/*
 * Describes a map point category: a type id, a map id, a name, an activated flag that starts true,
 * and zoom bounds held in a private Zoom object. The four zoom getters fall back to 30 when no
 * Zoom exists, as after the no-argument constructor, or when the requested bound is 0. Unlike the
 * other classes in this package it is not Serializable.
 */
package com.beldario.appid903.objects;

public class Poi {
    public static final String TAG = "Poi";
    public static final int ACCURACY_ZERO = 0;
    public static final int ACCURACY_ONE = 1;
    public static final int ACCURACY_TWO = 2;
    /**
     * A negative value, set apart from the non-negative accuracy levels above.
     */
    public static final int ACCURACY_ALL = -1;

    public static final String MARKET_TYPE_ID = "1";
    public static final String ATTRACTION_TYPE_ID = "4";
    public static final String PHARMA_TYPE_ID = "6";
    public static final String METRO_TYPE_ID = "8";
    public static final String CAFE_TYPE_ID = "11";
    public static final String REST_TYPE_ID = "16";
    public static final String RAILWAY_TYPE_ID = "18";
    public static final String AIRPORT_TYPE_ID = "19";
    public static final String BEACH_TYPE_ID = "20";
    public static final String STATION_TYPE_ID = "51";
    public static final String FERRY_TYPE_ID = "103";
    public static final String BUS_TYPE_ID = "105";
    public static final String AZS_TYPE_ID = "27";



    private String typeId = ""; //категория

    /**
     * Stays null after the no-argument constructor; the zoom getters handle that case.
     */
    private Zoom zoom = null;

    private String mapId = "";

    private boolean activated = true;

    private String name = "";

    public Poi(){}


    public Poi(String typeId, int from, int to, int from_l, int to_l){
        this.typeId = typeId;
        zoom = new Zoom(from, to, from_l, to_l);
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public int getFromL(){
        if(zoom == null || zoom.from_l == 0) return 30;
        else return zoom.from_l;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    public int getToL(){
        if(zoom == null || zoom.to_l == 0) return 30;
        else return zoom.to_l;
    }

    /**
     * For Poi("4", 12, 0, 10, 15), getFrom gives 12, getTo gives 30 because its bound is 0, and
     * getFromL gives 10.
     */
    public int getFrom(){
        if(zoom == null || zoom.from == 0) return 30;
        else return zoom.from;
    }
    public int getTo(){
        if(zoom == null || zoom.to == 0) return 30;
        else return zoom.to;
    }



    public String getTypeId(){
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    /**
     * Plain holder for the four bounds; to the getters above, a bound of 0 means unset.
     */
    private class Zoom{
        private int from = 0;
        private int to = 0;
        private int from_l = 0;
        private int to_l = 0;

        Zoom(int from, int to, int from_l, int to_l){
            this.from = from;
            this.to = to;
            this.from_l = from_l;
            this.to_l = to_l;
        }
    }
}
