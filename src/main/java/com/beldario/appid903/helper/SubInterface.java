/*
 * Two callbacks an implementer provides: set its action bar title and load its left menu.
 */
package com.beldario.appid903.helper;

public interface SubInterface {
    void setActionBarTitle();
    void loadLeftMenu();
}
