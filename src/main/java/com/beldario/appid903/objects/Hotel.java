/*
 * Holds one hotel's search data: identifiers, coordinates, price, rating, popularity, stars,
 * distance, photo count, booking link, agent and a list of rooms. Setters for the text fields
 * ignore null, so those fields keep their last value, which is empty by default. Sorting goes
 * through compareTo, which reads one static sort mode shared by every Hotel. Call setSort before
 * sorting a list; the default mode is price.
 */
package com.beldario.appid903.objects;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Отель
 *
 */
public class Hotel implements Serializable, Comparable {
    static final String TAG = "Hotel";

    /** Id отеля из hotellook */
    private long hotelLookId = 0;

    /** Ссылка на картинку отеля */
    private String iconUrl = "";

    /** Координаты */
    private double latitude = 0, longitude = 0;

    /** Адрес */
    private String address = "";

    /** Комнаты */
    private ArrayList<Room> rooms;

    /** Название отеля */
    private String name = "";

    /** Цена */
    private int price = 0;

    /** Рейтинг */
    private int score = 0;

    /** Популярность */
    private int popularity = 0;

    /** Количество звезд отеля */
    private int stars = 0;

    /** Дистанция */
    private double distance = 0;

    /** Количество фоток отеля */
    private int photoCount = 0;

    /** Ссылка для бронирования */
    private String fullBookingUrl = "";

    /** Название агента */
    private String agentName = "";


    public static final int SORT_BY_PRICE = 0;
    public static final int SORT_BY_POPULARITY = 1;
    public static final int SORT_BY_DISTANCE = 2;
    public static final int SORT_BY_SCORE = 3;
    /**
     * Shared by all instances and read by compareTo; as a static int it starts at 0, which is
     * SORT_BY_PRICE.
     */
    static private int sort;


    public Hotel(){
        // Both constructors create the room list, so addRoom and getRooms never see it null.
        rooms = new ArrayList<>();
    }

    public Hotel(String name, String address, double latitude, double longitude, String iconUrl){
        this.name = name;
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
        this.iconUrl = iconUrl;
        rooms = new ArrayList<>();
    }

    public void addRoom(Room r){
        // Null rooms are dropped rather than stored.
        if(r!=null)
            rooms.add(r);
    }

    //GETTERS
    public String getAddress() {
        return address;
    }

    public ArrayList<Room> getRooms(){
        // Returns the stored list itself, so adding or removing through it changes this hotel's
        // rooms.
        return rooms;
    }

    //SETTERS
    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setScore(int score){
        Log.d(TAG,"score = "+score);
        this.score = score;
    }
    public void setPhotoCount(int count){
        photoCount = count;
    }
    public int getPhotoCount(){
        return photoCount;
    }

    public void setAgentName(String agentName){
        this.agentName = agentName;
    }
    public String getAgentName(){
        return agentName;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    /**
     * Changes the ordering for every Hotel at once, because compareTo reads this static field.
     */
    public static void setSort(int sort) {
        Hotel.sort = sort;
    }


    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setFullBookingUrl(String fullBookingUrl){
        if(fullBookingUrl!=null)
            this.fullBookingUrl = fullBookingUrl;
    }
    public String getFullBookingUrl(){
        return fullBookingUrl;
    }
    public void setIconUrl(String imgUrl) {
        if(imgUrl!=null)
            this.iconUrl = imgUrl;
    }

    public void setName(String name) {
        if(name!=null)
            this.name = name;
    }

    public void setAddress(String address) {
        if(address!=null)
            this.address = address;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setHotelLookId(long hotelLookId) { this.hotelLookId = hotelLookId; }

    public long getHotelLookId() { return hotelLookId; }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getPopularity() {
        return popularity;
    }

    public double getDistance() {
        return distance;
    }

    public int getScore(){
        return score;
    }
    public int getStars() {
        return stars;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int compareTo(Object o) {
        // Starts at -1 (this hotel sorts first); each branch raises it to 0 for a tie or to 1 when
        // this hotel sorts after the other.
        int result = -1;
        final Hotel other = (Hotel) o;
        if(sort == SORT_BY_PRICE){
            // Price ascending: prices 100 against 200 fail this test, leaving -1, so the cheaper
            // hotel comes first.
            if(getPrice() >= other.getPrice())
                if(getPrice() == other.getPrice()) result = 0;
                else result = 1;
        }else if(sort == SORT_BY_POPULARITY){
            // Popularity descending: 50 against 30 fails the test and returns -1, so the more
            // popular hotel comes first.
            if(getPopularity() <= other.getPopularity())
                if(getPopularity() == other.getPopularity()) result = 0;
                else result = 1;
        }else if(sort == SORT_BY_DISTANCE){
            // Distance ascending: 1.5 against 3.0 gives -1, so the nearer hotel comes first.
            if(!(getDistance() < other.getDistance()))
                if(getDistance() == other.getDistance()) result = 0;
                else result = 1;
        }else if(sort == SORT_BY_SCORE){
            // Score descending, with the same logic as popularity: the higher score returns -1 and
            // sorts first.
            if(getScore() <= other.getScore())
                if(getScore() == other.getScore()) result = 0;
                else result = 1;
        }else{
            // Any other mode treats all hotels as equal, so a stable sort such as Collections.sort
            // keeps their order.
            result = 0;
        }
        return result;
    }
}
