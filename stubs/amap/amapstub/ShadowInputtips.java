// Stands in for AMap's input-tips web service that com.amap.api.services.help.Inputtips (search SDK) calls:
// a Robolectric shadow that suggests gazetteer places of the query's city whose names hold the keyword.
package amapstub;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(Inputtips.class)
public class ShadowInputtips {
    private InputtipsQuery query;
    private Inputtips.InputtipsListener listener;

    @Implementation
    protected void __constructor__(Context context, InputtipsQuery query) {
        this.query = query;
    }

    @Implementation
    protected void setInputtipsListener(Inputtips.InputtipsListener listener) {
        this.listener = listener;
    }

    /** Code 1000 with the matching places (name: the place, address: the level above it). */
    @Implementation
    protected void requestInputtipsAsyn() {
        List<Tip> tips = new ArrayList<>();
        for (Gazetteer.Place p : Gazetteer.tips(query.getKeyword(), query.getCity())) {
            Tip tip = new Tip();
            tip.setName(p.name());
            tip.setAddress(p.parent());
            tip.setDistrict(p.province + p.city + p.district);
            tip.setPostion(new LatLonPoint(p.lat, p.lng));
            tips.add(tip);
        }
        Gazetteer.post(() -> {
            if (listener != null) listener.onGetInputtips(tips, AMapException.CODE_AMAP_SUCCESS);
        });
    }
}
