/*
 * Declares a setup hook plus paired enable and disable switches.
 */
package com.beldario.appid903.callbacks;

public interface ActionHandler {
    void initialize();

    void enable();
    void disable();
}
