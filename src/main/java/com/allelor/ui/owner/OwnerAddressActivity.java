/*
 * Shows the user's saved addresses of one kind, lets the user add a new one, and returns a tapped
 * address to the caller. onCreate wires the views and reads the stored token, the server URL and
 * the "type" extra. setupHeader then turns that type into a kind of 0 or 1, and loadAddresses GETs
 * the list for that kind and binds it to the ListView through AddressAdapter. Province, city and
 * county come back from CheckProvinceActivity, and the street line comes back from
 * OwnerInputHintActivity, both through onActivityResult. The save button checks these fields and
 * calls saveAddress, which POSTs them and rebinds the list from the reply.
 */
package com.allelor.ui.owner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Addresses;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.MobileUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.ui.CheckProvinceActivity;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its fields are shared state: the click listener, onActivityResult and the request builders all
 * read or write the same address fields, so a value set by one picker stays until it is
 * overwritten.
 */
public class OwnerAddressActivity extends AppCompatActivity {
    private EditText nameEdit;
    private EditText mobileEdit;
    private TextView saveView;
    private TextView titleView;
    private TextView detailsAddressView;
    private TextView addressView;
    private LoadingDialog progressDialog;

    private ImageView backView;
    /**
     * Read from preferences in initViews and prefixed to every request URL.
     */
    private String serverUrl;
    private ListView listView;
    /**
     * Sent unchanged as the Authorization header of both requests.
     */
    private String token;

    private String province;
    /**
     * Starts as "" rather than null because both click paths call city.equals("") to test whether
     * a region has been chosen; a null start would throw there.
     */
    private String city = "";
    private String county;
    private String contactName;
    private String mobile;
    private String street;
    /**
     * Set by setupHeader and sent as the kind query value on load and as the kind form field on
     * save, so the list and new entries use the same category.
     */
    private int kind = 0;
    private String type = "";

    private Context context;
    /**
     * Rebuilt by every load or save, so this field only ever refers to the latest request.
     */
    private StringRequest request;
    private RequestQueue requestQueue;

    private AddressAdapter adapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_address);
        //禁止软键盘自动弹出
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Kept so the anonymous Volley listeners can pass a Context to ToastDialog.
        context = this;
        initViews();
        // Must run after initViews, because it reads type and uses titleView and progressDialog,
        // which initViews sets.
        setupHeader();
    }

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        detailsAddressView = (TextView) findViewById(R.id.tv_details_address);
        addressView = (TextView) findViewById(R.id.tv_address);
        saveView = (TextView) findViewById(R.id.tv_save);
        backView = (ImageView) findViewById(R.id.back);
        nameEdit = (EditText) findViewById(R.id.et_name);
        mobileEdit = (EditText) findViewById(R.id.et_mobile);
        listView = (ListView) findViewById(R.id.listView);
        // Shown before each request and dismissed in every branch of both response and error
        // listeners.
        progressDialog = new LoadingDialog(this, R.style.customDialog);
        //设置事件监听
        backView.setOnClickListener(clickListener);
        saveView.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
        addressView.setOnClickListener(clickListener);
        detailsAddressView.setOnClickListener(clickListener);
        listView.setOnItemClickListener(itemClickListener);

        token = PrefsUtil.getPref(this, "user", "token");
        serverUrl = PrefsUtil.getPref(this, "ServerAddress", "server_url");
        // The launching intent must carry a "type" string, since setupHeader calls equals on it.
        type = getIntent().getExtras().getString("type");
    }

    private void setupHeader() {
        // Any other type leaves the layout's title and keeps kind at 0, so the screen still loads
        // kind 0.
        if (type.equals("qi")) {
            titleView.setText("发货地址");
            kind = 0;
        } else if (type.equals("zhong")) {
            titleView.setText("收货地址");
            kind = 1;
        }

        // The list loads only after kind is chosen, so the query uses the right value.
        loadAddresses();
    }

    private void loadAddresses() {
        try {
            //显示加载对话下
            progressDialog.show();
            // For example, with kind 1 this requests serverUrl + ApiUrls.addresses + "?kind=1".
            String apiUrl = serverUrl + ApiUrls.addresses + "?kind=" + kind;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(StringRequest.Method.GET, apiUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // convert to JSONObject
                        JSONObject json = new JSONObject(response);
                        // The reply must be JSON with code, msg and addresses; a missing key
                        // throws JSONException, which the catch below turns into a generic
                        // network-failure prompt. msg is read before code is tested, so a reply
                        // without msg fails even when code is 200.
                        int code = json.getInt("code");
                        String msg = json.getString("msg");
                        LogUtils.logError("OwnerAddressActivity", "code=" + code);
                        if (code == 200) {
                            Gson gson = new Gson();
                            JSONArray jsonArray = json.getJSONArray("addresses");
                            // The anonymous TypeToken subclass keeps the generic List<Addresses>
                            // type, so Gson builds Addresses objects rather than plain maps. An
                            // empty JSON array gives an empty list and so no rows.
                            Type listType = new TypeToken<List<Addresses>>() {
                            }.getType();
                            List<Addresses> addresses = gson.fromJson(jsonArray.toString(), listType);

                            //绑定到ListView
                            adapter = new AddressAdapter(OwnerAddressActivity.this, addresses);
                            listView.setAdapter(adapter);

                            progressDialog.dismiss();
                        } else {
                            progressDialog.dismiss();
                            ToastDialog.showMessage(OwnerAddressActivity.this, "提示", msg);
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    // networkResponse is only present when the server actually answered. It is
                    // null for timeouts and lost connections, hence the check before logging the
                    // status.
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }

                    // Order matters here: in Volley NoConnectionError is a subclass of
                    // NetworkError, so it must be tested first to get its own message. Error types
                    // not listed only dismiss the dialog and show nothing.
                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.showMessage(context, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.showMessage(context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.showMessage(context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    Log.e("OwnerAddressActivity", "passing headers");
                    return headers;
                }
            };
        } catch (Exception e) {

        }
        //手动设置连接超时验证时间
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));//10秒超时，重试1次， 超时系数
        // With the retry policy above, the first try waits 10 s, and the single retry waits 20 s,
        // because Volley adds timeout × 1.0 to the timeout before retrying.
        requestQueue.add(request);
    }

    private void saveAddress() {
        try {
            //开始保存数据,显示加载对话下
            progressDialog.show();

            // Unlike loadAddresses there is no query string here; kind travels in the form body
            // built below.
            String apiUrl = serverUrl + ApiUrls.addresses;

            requestQueue = MyApplication.getInstance().getRequestQueue();

            request = new StringRequest(StringRequest.Method.POST, apiUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        // convert to JSONObject
                        JSONObject json = new JSONObject(response);
                        int code = json.getInt("code");
                        String msg = json.getString("msg");
                        Log.e("OwnerAddressActivity", "code=" + code);
                        // On success the server returns the full updated list, which replaces the
                        // adapter just as a load does.
                        if (code == 200) {
                            Gson gson = new Gson();
                            JSONArray jsonArray = json.getJSONArray("addresses");
                            Type listType = new TypeToken<List<Addresses>>() {
                            }.getType();
                            List<Addresses> addresses = gson.fromJson(jsonArray.toString(), listType);

                            //绑定到ListView
                            adapter = new AddressAdapter(OwnerAddressActivity.this, addresses);
                            listView.setAdapter(adapter);

                            progressDialog.dismiss();

                            // The form is cleared only on success, so after a failure the user's
                            // input stays for another try.
                            addressView.setText("");
                            detailsAddressView.setText("");
                            nameEdit.setText("");
                            mobileEdit.setText("");
                        } else {
                            // A non-200 code shows the server's own msg text and keeps the form as
                            // it is.
                            progressDialog.dismiss();
                            ToastDialog.showMessage(OwnerAddressActivity.this, "提示", msg);
                        }
                    } catch (JSONException e) {
                        progressDialog.dismiss();
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败！");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    NetworkResponse response = error.networkResponse;
                    if (response != null) {
                        LogUtils.logError("Volley", "Error. HTTP Status Code:" + response.statusCode);
                    }

                    if (error instanceof TimeoutError) {
                        LogUtils.logError("Volley", "TimeoutError");
                        ToastDialog.showMessage(context, "提示", "网络超时，请检查网络设置");
                    } else if (error instanceof NoConnectionError) {
                        LogUtils.logError("Volley", "NoConnectionError");
                        ToastDialog.showMessage(context, "提示", "网络未连接，请检查网络设置");
                    } else if (error instanceof AuthFailureError) {
                        LogUtils.logError("Volley", "AuthFailureError");
                        ToastDialog.showMessage(context, "提示", "身份验证失败，请重新登录");
                    } else if (error instanceof ServerError) {
                        LogUtils.logError("Volley", "ServerError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    } else if (error instanceof NetworkError) {
                        LogUtils.logError("Volley", "NetworkError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    } else if (error instanceof ParseError) {
                        LogUtils.logError("Volley", "ParseError");
                        ToastDialog.showMessage(context, "提示", "网络异常访问失败");
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    // Volley calls getParams when it encodes the body, so the fields are read at
                    // send time, not when this request object is built.
                    return buildParams();
                }

                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("province", province);
                    params.put("city", city);
                    params.put("county", county);
                    params.put("street", street);
                    // Converts the int to text, so kind 1 is sent as "1".
                    params.put("kind", kind + "");
                    params.put("mobile", mobile);
                    params.put("name", contactName);
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    Log.e("OwnerAddressActivity", "passing headers");
                    return headers;
                }
            };
        } catch (Exception e) {

        }
        //手动设置连接超时验证时间
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));//10秒超时，重试1次， 超时系数
        requestQueue.add(request);
    }


    /**
     * Handles every clickable view. Requests started here use codes 1 and 3, which must match the
     * cases in onActivityResult.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.tv_details_address:
                    // The street picker is given the chosen city, so a region has to be picked
                    // first.
                    if (city.equals("")) {
                        ToastDialog.showMessage(OwnerAddressActivity.this, "提示", "请选择城市");
                    } else {
                        Intent it = new Intent(OwnerAddressActivity.this, OwnerInputHintActivity.class);
                        it.putExtra("city", city);
                        // Request code 3 brings the entered text back to detailsAddressView.
                        startActivityForResult(it, 3);
                    }
                    break;
                case R.id.tv_address:
                    Intent it = new Intent(OwnerAddressActivity.this, CheckProvinceActivity.class);
                    // The region picker is always given "qi", whatever type this screen was opened
                    // with.
                    it.putExtra("address_type", "qi");
                    startActivityForResult(it, 1);
                    break;
                case R.id.back:
                    finish();
                    break;
                case R.id.tv_save:
                    // Values are read at click time. street comes from detailsAddressView, which
                    // only the street picker's result fills.
                    contactName = nameEdit.getText().toString();
                    mobile = mobileEdit.getText().toString();
                    street = detailsAddressView.getText().toString();

                    // The checks run in order and the first failure shows its prompt. For example,
                    // with a city and street set but an empty name, the user sees the contact-name
                    // prompt and nothing is sent. Only when every check passes is saveAddress
                    // called.
                    if (city.equals("")) {
                        ToastDialog.showMessage(OwnerAddressActivity.this, "提示", "请选择城市");
                    } else if (street.equals("")) {
                        ToastDialog.showMessage(OwnerAddressActivity.this, "提示", "请填写详细地址");
                    } else if (street.equals("")) {
                        ToastDialog.showMessage(OwnerAddressActivity.this, "提示", "请填写详细地址");
                    } else if (contactName.equals("")) {
                        ToastDialog.showMessage(OwnerAddressActivity.this, "提示", "请填写联系人");
                    } else if (mobile.equals("")) {
                        ToastDialog.showMessage(OwnerAddressActivity.this, "提示", "请填写联系电话");
                    } else if (!MobileUtils.isMobileNumber(mobile)) {
                        ToastDialog.showMessage(OwnerAddressActivity.this, "提示", "手机号码不正确");
                    } else {
                        saveAddress();
                    }
                    break;
            }
        }
    };

    /**
     * Picking a row ends this screen with that address as its result.
     */
    private ListView.OnItemClickListener itemClickListener = new ListView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // getItemAtPosition returns AddressAdapter.getItem, so this is the Addresses object
            // shown in the tapped row.
            Addresses addresses = (Addresses) listView.getItemAtPosition(position);

            Intent intent = new Intent();
            intent.putExtra("addresses", addresses);
            // The result code is the custom value 3, not RESULT_OK, so the caller must test for 3
            // to find the address extra.
            setResult(3, intent);

            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when a picker is closed without setting a result, for example with back, so
        // nothing is changed then.
        if (data != null) {
            switch (requestCode) {
                // The region picker's result fills all three region fields that saveAddress sends.
                case 1:
                    String province = data.getStringExtra("province");
                    String city = data.getStringExtra("city");
                    String district = data.getStringExtra("district");

                    this.province = province;
                    this.city = city;
                    this.county = district;
                    // The parts are joined without separators, so province "A", city "B" and
                    // district "C" show as "ABC".
                    addressView.setText(province + city + district);
                    break;
                case 2:
                    String province2 = data.getStringExtra("province");
                    String city2 = data.getStringExtra("city");
                    String district2 = data.getStringExtra("district");

                    break;
                case 3:
                    // The text shown here is later read as street when saving.
                    String details = data.getStringExtra("details");
                    detailsAddressView.setText(details);
                    break;
            }
        }
    }

    /**
     * Holds the list passed in from a load or save reply. The list is not copied, and rows map
     * one-to-one to its elements.
     */
    private class AddressAdapter extends BaseAdapter {
        private Context context;
        private List<Addresses> addresses2;

        public AddressAdapter(Context context, List<Addresses> addresses) {
            this.context = context;
            this.addresses2 = addresses;
        }

        @Override
        public int getCount() {
            return addresses2.size();
        }

        @Override
        public Object getItem(int position) {
            return addresses2.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since Addresses exposes no id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid unnecessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no need
            // to re-inflate it. We only inflate a new View when the view supplied by ListView is null.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.item_address, null);
                holder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.mobileText = (TextView) convertView.findViewById(R.id.tv_mobile);

                // Bind the data to the ViewHolder, the ViewHolder will be associated to convertView
                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView Elements(fast to update elements)
                holder = (ViewHolder) convertView.getTag();
            }
            Addresses addresses = addresses2.get(position);
            // The five address parts are joined with no separator. By Java string concatenation, a
            // null part appears as the text "null".
            holder.addressText.setText(addresses.getProvince() + addresses.getCity() + addresses.getCounty() + addresses.getTown() + addresses.getStreet());
            holder.nameText.setText(addresses.getName());
            holder.mobileText.setText(addresses.getMobile());

            return convertView;
        }

        /**
         * Caches the three row TextViews in the row's tag so a recycled row skips findViewById.
         */
        private class ViewHolder {
            TextView addressText;
            TextView nameText;
            TextView mobileText;
        }
    }

}
