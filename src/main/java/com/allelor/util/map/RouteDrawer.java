/*
 * Builds the route's point list once, in the constructor: the start, then each step's polyline
 * points in step order, then the target. drawRoute and zoomToRoute both read that list, while
 * addRouteMarkers uses only the start and target. The three calls are independent and may be made
 * in any order. Through points never join the drawn line; they only widen the camera bounds.
 */
package com.allelor.util.map;

import android.graphics.Color;

import com.allelor.R;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.LatLngBounds;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a drive route on the 2D map: the line through every step, start and end markers, and a
 * camera move that fits the whole route.
 */
public class RouteDrawer {
    private AMap aMap;
    private DrivePath drivePath;
    private LatLonPoint start;
    private LatLonPoint target;
    private List<LatLonPoint> throughPoints;
    /**
     * Filled only by the constructor and never changed afterwards, so later changes to the
     * DrivePath object are not seen by the drawing calls.
     */
    private List<LatLng> points = new ArrayList<LatLng>();

    public RouteDrawer(AMap aMap, DrivePath drivePath, LatLonPoint start, LatLonPoint target, List<LatLonPoint> throughPoints) {
        this.aMap = aMap;
        this.drivePath = drivePath;
        this.start = start;
        this.target = target;
        this.throughPoints = throughPoints;
        // The start and target are added at the two ends so the drawn line reaches both markers,
        // whatever the first and last step polylines hold.
        points.add(MapUtils.toLatLng(start));
        for (DriveStep step : drivePath.getSteps()) {
            for (LatLonPoint point : step.getPolyline()) {
                points.add(MapUtils.toLatLng(point));
            }
        }
        points.add(MapUtils.toLatLng(target));
    }

    public void drawRoute() {
        aMap.addPolyline(new PolylineOptions().addAll(points).width(12).color(Color.rgb(0x2e, 0x7d, 0xf6)));
    }

    public void addRouteMarkers() {
        aMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(start)).title("起点")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.start)));
        aMap.addMarker(new MarkerOptions().position(MapUtils.toLatLng(target)).title("终点")
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.end)));
    }

    public void zoomToRoute() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : points) {
            builder.include(point);
        }
        // Null means no through points. When present they only enlarge the bounds, so a route that
        // passes near them still frames them in view.
        if (throughPoints != null) {
            for (LatLonPoint point : throughPoints) {
                builder.include(MapUtils.toLatLng(point));
            }
        }
        // 50 is the padding in pixels left between the fitted bounds and the edge of the map view.
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 50));
    }
}
