package com.allelor.util.map;

import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * Small helpers between the search SDK and the 2D map, and texts for route lengths and times.
 */
public class MapUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static LatLng toLatLng(LatLonPoint point) {
        return new LatLng(point.getLatitude(), point.getLongitude());
    }

    /**
     * 3700 gives "1小时1分钟", 125 gives "2分钟", 40 gives "40秒".
     */
    public static String formatDuration(int seconds) {
        if (seconds >= 3600) {
            return seconds / 3600 + "小时" + seconds % 3600 / 60 + "分钟";
        }
        if (seconds >= 60) {
            return seconds / 60 + "分钟";
        }
        return seconds + "秒";
    }

    /**
     * 12345 gives "12.3公里", 800 gives "800米".
     */
    public static String formatDistance(int metres) {
        if (metres >= 1000) {
            return String.format(java.util.Locale.US, "%.1f公里", metres / 1000.0);
        }
        return metres + "米";
    }
}
