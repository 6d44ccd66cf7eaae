/*
 * Typed getters and setters over the app's default shared preferences, each pairing one fixed key
 * string with a value type and a default and handing storage to PrefsIoUtil's String-key
 * overloads. A reader and a writer agree on a value only because both use the same constant here,
 * so renaming a key string orphans any value already stored under the old one. Most entries are
 * plain flags or numbers. A few store state in a string or int whose meaning the getter decides,
 * such as the paid and premium checks.
 */
package com.beldario.appid903.helper;

public class Prefs {
    private static final String IS_MILES = "is_miles";
    private static final String ROUTE_TYPE_PREF = "route_type";
    private static final String IS_APP_PAID = "is_offline_map_paid";
    private static String IS_POWER_DEVICE_PREF = "is_power_device";

    private static final String IS_TURN_ENABLED = "is_turn_enabled";

    private static final String UUID_PREF = "uuid_pref";

    /**
     * Joined with an app id so that each app gets its own key and dates for different apps never
     * overwrite each other; appId "903" gives the key "map_build_date_v3_server_903".
     */
    private static final String MAP_DATE_SERVER_PREFIX = "map_build_date_v3_server_";

    private static final String STYLE_FROM_WEB_REF = "style_level";
    private static final String STYLE_SAVED_LEVEL_REF = "saved_map_style_level";

    private static final String PRICE_PREF = "price_pref";

    private static final String OFFLINE_MAP_NAME_PREF = "offline_map_name";

    private static final String LEFT_BORDER = "map_border_left";
    private static final String BOTTOM_BORDER = "map_border_bottom";
    private static final String RIGHT_BORDER = "map_border_right";
    private static final String TOP_BORDER = "map_border_top";

    private static final String IS_PREMIUM_PREF = "offline_map_access";
    private static final String TAILOR_ADS_PREF = "tailor_ads_pref";
    private static final String TAILOR_ADS_STATUS_PREF = "tailor_ads_status_pref";
    private static final String ADMOB_BANNER_PREF = "admob_number_banner";
    private static final String GDPR_ANALYTICS_PREF = "gdpr_analytics_pref";
    private static final String GDPR_SEND_ANALYTICS_PREF = "gdpr_can_send_analytics";

    public static void setMapDateFromServer(String appId, String date) {
        PrefsIoUtil.setString(MAP_DATE_SERVER_PREFIX + appId, date);
    }

    public static String getMapDateFromServer(String appId) {
        // Empty string when no date has been saved for this app id.
        return PrefsIoUtil.getString(MAP_DATE_SERVER_PREFIX + appId, "");
    }

    public static String getOfflineMapName() {
        return PrefsIoUtil.getString(OFFLINE_MAP_NAME_PREF, "");
    }

    public static void setDevicePower(boolean power) {
        PrefsIoUtil.setBoolean(IS_POWER_DEVICE_PREF, power);
    }

    public static boolean isDevicePower() {
        // Defaults to true, so a device counts as powerful until setDevicePower(false) has been
        // stored.
        return PrefsIoUtil.getBoolean(IS_POWER_DEVICE_PREF, true);
    }

    /**
     * Reads style_level, a different key from the one setMapStyle and getSavedMapStyle use, so a
     * style stored with setMapStyle is not returned here; this class only reads this key.
     */
    public static int getMapStyleFromWeb() {
        return  PrefsIoUtil.getInt(STYLE_FROM_WEB_REF, 0);
    }
    public static void setMapStyle(int mapStyle) {
        PrefsIoUtil.setInt(STYLE_SAVED_LEVEL_REF, mapStyle);
    }

    public static int getSavedMapStyle() {
        return  PrefsIoUtil.getInt(STYLE_SAVED_LEVEL_REF, 0);
    }

    /**
     * Raw stored marker, "0" when nothing is stored.
     */
    public static String isAppPaidString() {
        return  PrefsIoUtil.getString(IS_APP_PAID, "0");
    }

    /**
     * Any stored value other than "0" counts as paid, even an empty string; a missing key falls
     * back to "0" and reads as unpaid.
     */
    public static boolean isAppPaid() {
        return  !PrefsIoUtil.getString(IS_APP_PAID, "0").equals("0");
    }

    public static void setRouteType(boolean isFoot) {
        PrefsIoUtil.setBoolean(ROUTE_TYPE_PREF, isFoot);
    }

    /**
     * true means foot routing; false, which is also the default, means the other route type.
     */
    public static boolean isRoteTypeFoot() {
        return PrefsIoUtil.getBoolean(Prefs.ROUTE_TYPE_PREF, false);
    }

    public static boolean isMiles() {
        return PrefsIoUtil.getBoolean(Prefs.IS_MILES, false);
    }
    public static void setIsMiles(boolean isMiles) {
        PrefsIoUtil.setBoolean(Prefs.IS_MILES, isMiles);
    }

    public static void savePrice(String price) {
        PrefsIoUtil.setString(PRICE_PREF, price);
    }

    public static String getPrice() {
        return PrefsIoUtil.getString(PRICE_PREF, "");
    }

    public static String getUUID() {
        return PrefsIoUtil.getString(UUID_PREF, "");
    }
    public static void setUUID(String uuid) {
        PrefsIoUtil.setString(UUID_PREF, uuid);
    }

    public static String getAdmobBanner() {
        return PrefsIoUtil.getString(ADMOB_BANNER_PREF, "");
    }

    /**
     * Boxed from the primitive getter, so the result is never null.
     */
    public static Boolean isTurnEnabled() {
        return PrefsIoUtil.getBoolean(Prefs.IS_TURN_ENABLED, false);
    }

    public static void setIsTurnEnabled(boolean enabled) {
        PrefsIoUtil.setBoolean(Prefs.IS_TURN_ENABLED, enabled);
    }

    /**
     * The four border getters return text, empty when unset, and this class has no setters for
     * them; callers parse the strings themselves.
     */
    public static String getLeftBorder() {
        return PrefsIoUtil.getString(Prefs.LEFT_BORDER, "");
    }

    public static String getBottomBorder() {
        return PrefsIoUtil.getString(Prefs.BOTTOM_BORDER, "");
    }

    public static String getRightBorder() {
        return PrefsIoUtil.getString(Prefs.RIGHT_BORDER, "");
    }

    public static String getTopBorder() {
        return PrefsIoUtil.getString(Prefs.TOP_BORDER, "");
    }

    /**
     * Stored as an int although isPremium reads it as a flag.
     */
    public static void setPremium(int isPremium) {
        PrefsIoUtil.setInt(Prefs.IS_PREMIUM_PREF, isPremium);
    }

    /**
     * Only the value 1 means premium; 0, a missing key or any other int such as 2 reads as not
     * premium.
     */
    public static boolean isPremium() {
        return PrefsIoUtil.getInt(Prefs.IS_PREMIUM_PREF, 0) == 1;
    }

    /**
     * Kept apart from getAnalyticsConsentStatus: this boolean is the send permission, that int is
     * a status code, and neither setter updates the other.
     */
    public static boolean isCanSendAnalytics() {
        return PrefsIoUtil.getBoolean(GDPR_SEND_ANALYTICS_PREF, false);
    }
    public static void setCanUserSendAnalytics(boolean canSend) {
        PrefsIoUtil.setBoolean(GDPR_SEND_ANALYTICS_PREF, canSend);
    }

    public static int getAnalyticsConsentStatus() {
        return PrefsIoUtil.getInt(GDPR_ANALYTICS_PREF, 0);
    }
    public static void setAnalyticsConsentStatus(int status) {
        PrefsIoUtil.setInt(GDPR_ANALYTICS_PREF, status);
    }

    public static void setTailorAdsStatus(int tailorAdsStatus) {
        PrefsIoUtil.setInt(TAILOR_ADS_STATUS_PREF, tailorAdsStatus);
    }

    public static int getTailorAdsStatus() {
        return PrefsIoUtil.getInt(TAILOR_ADS_STATUS_PREF, 0);
    }


    /**
     * Boolean flag under its own key, independent of the int returned by getTailorAdsStatus.
     */
    public static boolean isTailorAds() {
        return PrefsIoUtil.getBoolean(TAILOR_ADS_PREF, false);
    }

    public static void setTailorAds(boolean tailorAds) {
        PrefsIoUtil.setBoolean(TAILOR_ADS_PREF, tailorAds);
    }
}
