package com.beldario.appid903.helper;

import java.io.File;

/**
 * Use for v4 versions of applications.
 */

public class V4Helper {
    private static final int V4_ID_LIMIT = 250;

    public static boolean isMapMustV4(String appId) {

        // Numeric app ids from 0 to 250 require v4, and negative numbers too; a non-numeric id
        // gives -1 and false.
        if(appIdStrToInt(appId) != -1 && appIdStrToInt(appId) <= V4_ID_LIMIT)
            return true;

        return false;
    }

    // check if map file is new
    public static boolean isV4Map(String offlineMapName, String sdCardPath) {

        // sdCardPath must end with a separator, e.g. "/sd/" and "903" give
        // "/sd/offlineMap903-gh/turn_costs".
        String turnCostPath = sdCardPath + "offlineMap" + offlineMapName + "-gh/turn_costs";
        File file = new File(turnCostPath);

        // A turn_costs file marks a new map.
        if(file.exists())
            return true;

        return false;
    }

    /**
     * return int or -1 if it is not a number
     */
    private static int appIdStrToInt(String appIdString) {
        try {
            // Any parse failure, including a null id, maps to -1.
            return Integer.parseInt(appIdString);
        } catch (Exception e) {
            return -1;
        }
    }
}
