/*
 * An activity shown as a bottom sheet loads the user's drivers from the server, lists them with
 * single-choice radio buttons, and posts the chosen driver against the waybill passed in the
 * intent. onCreate stretches the window to the full screen width at the bottom, then initViews
 * reads the stored token and server URL, queues the driver request, and reads the waybill.
 * Selection state lives in selectedMap. The activity's confirm handler and DriverAdapter both
 * share it. "Add driver" opens AddDriverDialog for result. If that returns result code 1, this
 * activity also returns 1 and closes.
 */
package com.allelor.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Driver;
import com.allelor.Model.Waybill;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.callback.SkipCallback;
import com.allelor.util.ApiUrls;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDriverDialog extends Activity implements SkipCallback {

    private LinearLayout addDriverLayout;
    private TextView addDriverText, confirmText;

    private LoadingDialog loadingDialog;
    private Bundle extras;

    private ListView driverListView;

    private RequestQueue requestQueue;
    private StringRequest request;

    private List<Driver> drivers;
    private DriverAdapter driverAdapter;
    private String token, serverUrl;

    /**
     * Keys are list positions as decimal strings ("0", "1", ...), and true marks the selected row.
     * select adds entries on tap, and getView adds false entries for each row it draws unselected.
     */
    HashMap<String, Boolean> selectedMap = new HashMap<>();
    private Waybill waybill;

    private void initViews() {
        addDriverLayout = (LinearLayout) findViewById(R.id.ly_add_driver);
        addDriverText = (TextView) findViewById(R.id.tv_driver_add);
        confirmText = (TextView) findViewById(R.id.tv_driver_confirm);
        driverListView = (ListView) findViewById(R.id.listView);
        loadingDialog = new LoadingDialog(this, R.style.customDialog);
        // Both values come from stored preferences. The token is sent as the Authorization header
        // on both requests below, and the URL is the base for both endpoints.
        token = PrefsUtil.getString(this, "user", "token");
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        // This only queues the request. drivers and driverAdapter stay null until the response
        // arrives on the main thread.
        loadDrivers();

        driverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                updateSelection(view, i);
            }
        });
        extras = getIntent().getExtras();
        // The waybill is needed only by selectDriver and the add-driver intent, not by the load
        // that was queued above.
        waybill = (Waybill) extras.getSerializable("waybill");

        addDriverLayout.setOnClickListener(clickListener);
        addDriverText.setOnClickListener(clickListener);
        confirmText.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {

                case R.id.tv_driver_add:
                case R.id.ly_add_driver:
                    Intent intent = new Intent(SelectDriverDialog.this, AddDriverDialog.class);
                    intent.putExtra("waybill", waybill);
                    // Request code 1 is the case onActivityResult handles.
                    startActivityForResult(intent, 1);
                    break;

                case R.id.tv_driver_confirm:
                    Driver driver = null;
                    // Walks positions 0 up to the map size and keeps the last one marked true. For
                    // example, {"0":false,"1":true,"2":false} picks drivers.get(1). If none is
                    // true, nothing is sent.
                    for (int i = 0; i < selectedMap.size(); i++) {
                        if (selectedMap.get(i + "")) driver = drivers.get(i);
                    }
                    if (driver != null) selectDriver(driver);
                    break;
            }
        }
    };


    /**
     * select clears every key and marks this position. The tapped radio is checked straight away,
     * and notifyDataSetChanged redraws the other rows so getView unchecks them.
     */
    private void updateSelection(View view, int position) {
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radiobtn);
        driverAdapter.select(position);
        radioButton.setChecked(driverAdapter.isSelected(position));
        driverAdapter.notifyDataSetChanged();
    }

    /**
     * Posts to server URL + ApiUrls.owners + "/" + waybill id + "/select_reserve" through the
     * shared Volley queue. A JSON reply with code 200 shows msg as a centred toast and closes the
     * activity. Any other code shows msg in a dialog. A reply that cannot be parsed, or a
     * transport error, shows the network-error dialog.
     */
    private void selectDriver(final Driver driver) {
        try {
            String add = serverUrl + ApiUrls.owners + "/" + waybill.getId() + "/select_reserve";
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, add,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                if (code == 200) {
                                    Toast toast = Toast.makeText(SelectDriverDialog.this, msg, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 10);
                                    toast.show();
                                    finish();
                                } else {
                                    ToastDialog.show3(SelectDriverDialog.this, "提示", msg);
                                }
                            } catch (Exception e) {
                                ToastDialog.show3(SelectDriverDialog.this, "提示", "网络异常，请检查网络");
                            }

                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastDialog.show3(SelectDriverDialog.this, "提示", "网络异常，请检查网络");
                    loadingDialog.dismiss();
                }
            }) {

                // If driver_name is null or empty, the driver is identified by driver_id, taken
                // from the user id. Otherwise it is identified by vehicle_id, taken from the
                // record id. The mobile and name fields prefer the driver_user_* values and fall
                // back to the plain ones when those are null.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> hashMap = new HashMap<>();

                    if (driver.getDriver_name() == null || driver.getDriver_name().equals("")) {
                        hashMap.put("driver_id", "" + driver.getUser_id());
                    } else {
                        hashMap.put("vehicle_id", "" + driver.getId());
                    }
                    if (driver.getDriver_user_mobile() == null) {
                        hashMap.put("driver_mobile", driver.getDriver_mobile() + "");
                    } else {
                        hashMap.put("driver_mobile", driver.getDriver_user_mobile() + "");
                    }
                    if (driver.getDriver_user_name() == null) {
                        hashMap.put("driver_name", driver.getDriver_name() + "");
                    } else {
                        hashMap.put("driver_name", driver.getDriver_user_name() + "");
                    }
                    hashMap.put("license_plate", driver.getLicense_plate() + "");
                     return hashMap;
                }

                // Volley calls getHeaders and getParams when it builds the request. The token is
                // read then, not when the request object is created.
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
            ToastDialog.show3(this, "提示", "网络异常，请检查网络");
        }
        // Each attempt times out after 10 seconds (10000 ms), with Volley's default retry count
        // and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Posts an empty form body to the selectDriver endpoint. With code 200, the "drivers" array is
     * parsed by Gson into Driver objects, and a new adapter is attached to the list. An empty
     * array hides the list and shows the add-driver layout instead.
     */
    private void loadDrivers() {
        try {
            String add = serverUrl + ApiUrls.selectDriver;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, add,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String s) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                Log.e("SelectDriverDialog", "code=" + code);
                                if (code == 200) {
                                    Gson gson = new Gson();
                                    JSONArray jsonArray = jsonObject.getJSONArray("drivers");
                                    // getJSONArray throws if "vehicle_types" is missing. In that
                                    // case even a code-200 reply with drivers ends in the
                                    // load-failed dialog.
                                    jsonObject.getJSONArray("vehicle_types");
                                    if (jsonArray.length() != 0) {
                                        Type type = new TypeToken<List<Driver>>() {
                                        }.getType();
                                        drivers = gson.fromJson(jsonArray.toString(), type);
                                        driverAdapter = new DriverAdapter(SelectDriverDialog.this, drivers);
                                        driverListView.setAdapter(driverAdapter);
                                    } else {
                                        addDriverLayout.setVisibility(View.VISIBLE);
                                        driverListView.setVisibility(View.GONE);
                                    }
                                } else {
                                    ToastDialog.show3(SelectDriverDialog.this, "提示", msg);
                                }
                            } catch (JSONException e) {
                                ToastDialog.show3(SelectDriverDialog.this, "提示", "加载失败,请检查网络");
                            }

                        }

                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ToastDialog.show3(SelectDriverDialog.this, "提示", "加载失败,请检查网络");
                }
            }) {

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> hashMap = new HashMap<>();
                    return hashMap;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    Log.e("SelectDriverDialog", "passing headers");
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return buildParams();
                }

            };
        } catch (Exception e) {

        }
        request.setRetryPolicy(new DefaultRetryPolicy(10000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Binds the driver list to item_select_driver rows. Selection is not kept here but in the
     * activity's selectedMap, which select, deselect and isSelected read and write.
     */
    private class DriverAdapter extends BaseAdapter {
        private List<Driver> drivers;
        private Context context;

        public DriverAdapter(Context context, List<Driver> drivers) {
            this.context = context;
            this.drivers = drivers;
        }

        @Override
        public int getCount() {
            return drivers.size();
        }

        @Override
        public Object getItem(int position) {
            return drivers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every existing key is set to false before this position is set to true. That keeps at
         * most one entry true.
         */
        public void select(int position) {
            for (String key : selectedMap.keySet()) {
                selectedMap.put(key, false);
            }
            selectedMap.put(String.valueOf(position), true);
        }

        /**
         * Records the position as unselected, adding the key if it is absent.
         */
        public void deselect(int position, boolean flag) {
            selectedMap.put(String.valueOf(position), false);
        }

        /**
         * Returns null for a position that was never recorded, so callers must check for null
         * before unboxing, as getView does.
         */
        public Boolean isSelected(int position) {
            return selectedMap.get(String.valueOf(position));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row is inflated once and its child views are cached in the tag. Recycled rows
            // reuse that holder instead of searching again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context)
                        .inflate(R.layout.item_select_driver, null);
                viewHolder.driverName = (TextView) convertView.findViewById(R.id.driver_name);
                viewHolder.driverMobile = (TextView) convertView.findViewById(R.id.driver_mobile);
                viewHolder.vehicleCategory = (TextView) convertView.findViewById(R.id.vehicle_category);
                viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The radio button is looked up again on every call, because it is not cached with the
            // other holder views.
            viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.radiobtn);
            if (isSelected(position) != null && isSelected(position)) {
                viewHolder.radioButton.setChecked(true);
            } else {
                // Drawing an unselected row also writes false into the map. Once rows have been
                // shown, positions 0..n-1 all have keys, which the confirm loop indexes.
                deselect(position, false);
                viewHolder.radioButton.setChecked(false);
            }
            Driver driver = drivers.get(position);
            // The display prefers the plain driver_name and driver_mobile and falls back to the
            // driver_user_* values when those are null or empty. buildParams prefers the
            // driver_user_* values for the same fields.
            if (driver.getDriver_name() != null && !driver.getDriver_name().equals("")) {
                viewHolder.driverName.setText(driver.getDriver_name());
            } else {
                viewHolder.driverName.setText(driver.getDriver_user_name());
            }
            if (driver.getDriver_mobile() != null && !driver.getDriver_mobile().equals("")) {
                viewHolder.driverMobile.setText(driver.getDriver_mobile());
            } else {
                viewHolder.driverMobile.setText(driver.getDriver_user_mobile());
            }

            // The licence plate is shown in the vehicle-category view.
            viewHolder.vehicleCategory.setText(drivers.get(position).getLicense_plate());
            return convertView;
        }

        private class ViewHolder {
            RadioButton radioButton;
            TextView driverName;
            TextView driverMobile;
            TextView vehicleCategory;
            LinearLayout layout;
        }

    }

    @Override
    public void finish() {
        super.finish();
        // No enter animation is given, and tween_translatecome plays as the exit animation; it
        // must follow super.finish to apply to this transition.
        overridePendingTransition(0, R.anim.tween_translatecome);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than code 1 are ignored. For request 1, a result of 1 is passed on and
        // this activity closes too, so a successful add-driver flow closes both screens.
        if (resultCode != 1) {
            return;
        }
        switch (requestCode) {

            case 1:
                setResult(1);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_driver_dialog);
        //得到当前屏幕的宽度
        Display d = getWindowManager().getDefaultDisplay();
        android.view.WindowManager.LayoutParams params = getWindow().getAttributes();  //获取对话框当前的参值
        // The window width is set to the display width in pixels, and bottom gravity anchors it at
        // the screen edge. initViews must come after setContentView so that findViewById can find
        // the layout's views.
        params.width = d.getWidth();    //宽度设置为屏幕

        getWindow().setAttributes(params);
        getWindow().setGravity(Gravity.BOTTOM);
        initViews();
    }

    @Override
    public void skip() {
        // The SkipCallback hook simply closes the activity.
        finish();
    }

}
