// Stands in for AMap's geocoding web service that com.amap.api.services.geocoder.GeocodeSearch (search SDK) calls:
// a Robolectric shadow that answers from the gazetteer, through the SDK's own listener and result classes.
package amapstub;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(GeocodeSearch.class)
public class ShadowGeocodeSearch {
    /** A point farther than this from every gazetteer place has no address (as at sea). */
    static final double REACH = 50000;

    private GeocodeSearch.OnGeocodeSearchListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setOnGeocodeSearchListener(GeocodeSearch.OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /** Address text to coordinates: code 1000, with one match or an empty list. */
    @Implementation
    protected void getFromLocationNameAsyn(GeocodeQuery query) {
        List<GeocodeAddress> found = new ArrayList<>();
        Gazetteer.Place p = Gazetteer.geocode(query.getLocationName(), query.getCity());
        if (p != null) {
            GeocodeAddress a = new GeocodeAddress();
            a.setFormatAddress(p.text());
            a.setProvince(p.province);
            a.setCity(p.city);
            a.setDistrict(p.district);
            a.setTownship(p.street);
            a.setLatLonPoint(new LatLonPoint(p.lat, p.lng));
            found.add(a);
        }
        Gazetteer.post(() -> {
            if (listener != null) {
                listener.onGeocodeSearched(new GeocodeResult(query, found), AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    /** Coordinates to the nearest place's address; no point gives the invalid-parameter code and no result. */
    @Implementation
    protected void getFromLocationAsyn(RegeocodeQuery query) {
        LatLonPoint point = query.getPoint();
        RegeocodeResult result = null;
        if (point != null) {
            Gazetteer.Place p = Gazetteer.nearest(point.getLatitude(), point.getLongitude(), REACH);
            RegeocodeAddress a = new RegeocodeAddress();
            a.setFormatAddress(p == null ? "" : p.text());
            a.setProvince(p == null ? "" : p.province);
            a.setCity(p == null ? "" : p.city);
            a.setDistrict(p == null ? "" : p.district);
            a.setTownship(p == null ? "" : p.street);
            result = new RegeocodeResult(query, a);
        }
        RegeocodeResult answer = result;
        int code = point == null ? AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER : AMapException.CODE_AMAP_SUCCESS;
        Gazetteer.post(() -> {
            if (listener != null) listener.onRegeocodeSearched(answer, code);
        });
    }
}
