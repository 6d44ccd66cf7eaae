/*
 * Mutable, serializable picture credit for a point of interest, holding a picture address and
 * link, an author and author link, and a licence. Each field starts empty, and each setter stores
 * whatever it is given, null included, so a getter can return null after a null is set.
 */
package com.beldario.appid903.objects;

import java.io.Serializable;

public class PicPoi implements Serializable {
    private String picture_url = "";
    private String picLink = "";
    private String author = "";
    private String authorLink = "";
    private String pictureLicense = "";

    public String getPicture_url() {
        return picture_url;
    }

    public void setPicture_url(String picture_url) {
        this.picture_url = picture_url;
    }

    public String getPicLink() {
        return picLink;
    }

    public void setPicLink(String picLink) {
        this.picLink = picLink;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorLink() {
        return authorLink;
    }

    public void setAuthorLink(String authorLink) {
        this.authorLink = authorLink;
    }

    public String getPictureLicense() {
        return pictureLicense;
    }

    public void setPictureLicense(String pictureLicense) {
        this.pictureLicense = pictureLicense;
    }
}
