/*
 * Declares view-side hooks for messages, dialogs, expanded and active states, and refreshing.
 */
package com.beldario.appid903.callbacks;

public interface UiListener {
    void showMessage(String text);

    void showDialog();

    void setExpanded(boolean expanded);

    void setActive(boolean active);
    void dismiss();

    void applyPending();

    void refreshView();
}
