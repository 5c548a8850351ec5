// Stands in for AMap's location service that com.amap.api.location.AMapLocationClient (location SDK) uses:
// a Robolectric shadow that reports the newest position the device's LocationManager holds, once or every interval.
package amapstub;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AMapLocationClient.class)
public class ShadowAMapLocationClient {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::locate;
    private Context context;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** The first fix comes at once (posted); later ones every option interval unless once-mode. */
    @Implementation
    protected void startLocation() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    @Implementation
    protected void stopLocation() {
        handler.removeCallbacks(tick);
    }

    @Implementation
    protected void onDestroy() {
        stopLocation();
        listener = null;
    }

    /**
     * Unlike AMap's client, which fixes the position itself by satellite and network and can add
     * an address, this stub only copies the latitude, longitude and time of the newest last-known
     * position that any LocationManager provider holds, or reports a failure when none is held.
     */
    private void locate() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
        }
        AMapLocation fix = new AMapLocation(newest == null ? "lbs" : newest.getProvider());
        if (newest == null) {
            fix.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
            fix.setErrorInfo("no position");
        } else {
            fix.setLatitude(newest.getLatitude());
            fix.setLongitude(newest.getLongitude());
            fix.setTime(newest.getTime());
            fix.setErrorCode(AMapLocation.LOCATION_SUCCESS);
        }
        if (!option.isOnceLocation()) handler.postDelayed(tick, option.getInterval());
        if (listener != null) listener.onLocationChanged(fix);
    }
}
