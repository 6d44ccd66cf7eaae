/*
 * Read-only credit record for one picture, holding its address, owner, licence and origin, all set
 * once by the constructor and exposed through getters.
 */
package com.beldario.appid903.objects;

import java.io.Serializable;

public class Pic implements Serializable {
    private String url = "";
    private String owner = "";
    private String licence = "";
    private String originPic = "";

    public Pic(String url, String owner, String licence, String originPic) {
        this.url = url;
        this.owner = owner;
        this.licence = licence;
        this.originPic = originPic;
    }

    public String getOriginPic() {
        return originPic;
    }

    public String getUrl() {
        return url;
    }

    public String getOwner() {
        return owner;
    }

    public String getLicence() {
        return licence;
    }
}
