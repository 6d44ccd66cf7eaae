/*
 * Holds one room offer, with breakfast and wifi flags, an internal type id, a description, a
 * price, a booking link and an agent name. Only setAgentName ignores null; the other setters store
 * any value. The description starts null, while the link and agent name start empty.
 */
package com.beldario.appid903.objects;

import java.io.Serializable;

public class Room implements Serializable {
    private boolean breakfast, wifi;

    private int internalTypeId;

    private String description;

    /** Цена */
    private int price = 0;

    /** Ссылка для бронирования */
    private String fullBookingUrl = "";

    /** Название агента */
    private String agentName = "";


    //SETTERS
    public void setDescription(String description){
        this.description = description;
    }
    public String getDescription(){
        return description;
    }

    public boolean getWifi(){
        return wifi;
    }
    public void setWifi(boolean wifi){
        this.wifi = wifi;
    }



    public void setBreakfast(boolean breakfast){
        this.breakfast = breakfast;
    }
    public void setInternalTypeId(int internalTypeId){
        this.internalTypeId = internalTypeId;
    }
    public void setFullBookingUrl(String fullBookingUrl){
        this.fullBookingUrl = fullBookingUrl;
    }
    public void setAgentName(String agentName){
        // A null name keeps the previous value, empty by default, so getAgentName does not return
        // null.
        if(agentName!= null)
            this.agentName = agentName;
    }
    public void setPrice(int price){
        this.price = price;
    }

    //GETTERS
    public boolean getBreakfast(){
        return breakfast;
    }
    public int getInternalTypeId(){
        return internalTypeId;
    }
    public String getAgentName(){
        return agentName;
    }
    public String getFullBookingUrl() {return fullBookingUrl;}
    public int getPrice() { return price; }
}
