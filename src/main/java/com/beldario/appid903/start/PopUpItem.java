package com.beldario.appid903.start;

/**
 * One promo pop-up entry. Lists of them are stored as Gson JSON in the default preferences
 * (pop_up_items, pop_game_items), so the field names are the stored keys. type: 0 store listing,
 * 1 IntentChooser keyword, 2 link, 4 premium, 5 all-in-one app.
 */
public class PopUpItem {
    public String title;
    public String text;
    public String target;
    public int type;
    public int smallIcon;
    public int icon;
    public int bgColor;

    public PopUpItem(String title, String text, String target, int type, int smallIcon, int icon, int bgColor) {
        this.title = title;
        this.text = text;
        this.target = target;
        this.type = type;
        this.smallIcon = smallIcon;
        this.icon = icon;
        this.bgColor = bgColor;
    }
}
