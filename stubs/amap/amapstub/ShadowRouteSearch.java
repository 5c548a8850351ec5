// Stands in for AMap's driving-route web service that com.amap.api.services.route.RouteSearch (search SDK) calls:
// a Robolectric shadow whose route is the straight line from start to end, driven at a fixed speed.
package amapstub;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RouteSearch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.Collections;

@Implements(RouteSearch.class)
public class ShadowRouteSearch {
    /** 60 km/h in metres per second. */
    static final double SPEED = 60000 / 3600.0;

    private RouteSearch.OnRouteSearchListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setRouteSearchListener(RouteSearch.OnRouteSearchListener listener) {
        this.listener = listener;
    }

    /** Code 1000 with one path of one step from start to end; a missing end gives the invalid-parameter code. */
    @Implementation
    protected void calculateDriveRouteAsyn(RouteSearch.DriveRouteQuery query) {
        RouteSearch.FromAndTo ft = query.getFromAndTo();
        DriveRouteResult result = null;
        if (ft != null && ft.getFrom() != null && ft.getTo() != null) {
            LatLonPoint from = ft.getFrom(), to = ft.getTo();
            float metres = (float) Gazetteer.metres(from.getLatitude(), from.getLongitude(),
                    to.getLatitude(), to.getLongitude());
            DriveStep step = new DriveStep();
            step.setPolyline(Arrays.asList(from, to));
            step.setDistance(metres);
            step.setDuration((float) (metres / SPEED));
            DrivePath path = new DrivePath();
            path.setSteps(Collections.singletonList(step));
            path.setPolyline(Arrays.asList(from, to));
            path.setDistance(metres);
            path.setDuration(Math.round(metres / SPEED));
            result = new DriveRouteResult();
            result.setStartPos(from);
            result.setTargetPos(to);
            result.setDriveQuery(query);
            result.setPaths(Collections.singletonList(path));
        }
        DriveRouteResult answer = result;
        int code = result == null ? AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER : AMapException.CODE_AMAP_SUCCESS;
        Gazetteer.post(() -> {
            if (listener != null) listener.onDriveRouteSearched(answer, code);
        });
    }
}
