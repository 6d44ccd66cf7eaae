package com.beldario.appid903.map_module.search;

import com.beldario.appid903.objects.Address;

/**
 * One address found by an online geocoder (Bing or Yandex): an Address whose name is the address
 * text. Coordinates stay 0 when the reply has none.
 */
public class AddressItem extends Address {

    public String getAddress() {
        return name;
    }

    public void setAddress(String address) {
        this.name = address;
    }
}
