/*
 * Shows a one-column NumberPicker filled with a list fetched from the server and, on confirm,
 * writes the chosen entry's name into a TextView supplied by the caller. The constructor stores
 * the target view and the list kind (pickerType 0 to 4), and reads the token and server address
 * from preferences. onCreate inflates the layout, wires the buttons, then starts the one Volley
 * request that pickerType selects. Each response handler fills that kind's name array, records
 * name-to-code pairs in a static map shared by every instance, and sets the picker's range over
 * the array. Confirm copies the name at the picker's current index into the target view and
 * dismisses the dialog.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.ProductTypes;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.LogUtils;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance serves a single list kind for its whole life. pickerType picks the array, endpoint
 * and static map. The same 0-to-4 branching is repeated in onCreate, the value listener and the
 * confirm handler, so a new kind has to be added in all three.
 */
public class CarPickerDialog extends Dialog {

    private NumberPicker picker;
    private TextView cancelButton;
    private TextView confirmButton;
    /**
     * These are per-kind name arrays. Only the one matching pickerType is ever filled, and it
     * stays null until its response parses with code 200. Index i of the filled array is shown at
     * picker value i.
     */
    private String[] tagItems;
    private String[] brandItems;
    private String[] productTypeItems;
    private String[] bankItems;
    private String[] identificationItems;
    private TextView targetView;
    /**
     * Updated only by the scroll listener. A programmatic setValue(0) does not fire NumberPicker's
     * listener, so this stays null until the user actually scrolls. Confirm reads
     * picker.getValue() instead.
     */
    private String selectedValue;
    private LoadingDialog loadingDialog;
    /**
     * These maps are static, so they outlive the dialog and are shared by all instances. Loads
     * only put entries and never clear them. A name returned again overwrites its earlier code,
     * and names the server later drops remain. The key is the display name, so two server entries
     * with the same name keep only the last code. Being public, they let the text written to the
     * target view be mapped back to its code.
     */
    public static HashMap<String, String> tagCodeMap = new HashMap<>();
    public static HashMap<String, String> tagIdMap = new HashMap<>();
    public static HashMap<String, String> productTypeIdMap = new HashMap<>();
    public static HashMap<String, String> bankIdMap = new HashMap<>();
    public static HashMap<String, String> identificationIdMap = new HashMap<>();
    private int pickerType;
    private String serverUrl;
    /**
     * Read once at construction. A token or server address changed in preferences afterwards is
     * not seen by this instance's request.
     */
    private String token;
    private Context context;

    /**
     * Both fields are reassigned by whichever loader runs. onCreate calls exactly one loader per
     * dialog, so they hold that single request.
     */
    private RequestQueue requestQueue;
    private StringRequest request;

    /**
     * pickerType must be 0 to 4 for anything to load. Any other value leaves the picker empty, and
     * confirm writes nothing.
     */
    public CarPickerDialog(Context context, int themeResId, TextView targetView, int pickerType) {
        super(context, themeResId);
        this.targetView = targetView;
        this.pickerType = pickerType;
        this.pickerType = pickerType;
        this.context = context;
        this.token = PrefsUtil.getString(context, "user", "token");
        this.serverUrl = PrefsUtil.getString(context, "ServerAddress", "server_url");
    }

    /**
     * This must run after setContentView, because findViewById returns null until the layout is
     * inflated. It must also run before a loader, because the response handlers use picker
     * directly.
     */
    private void initViews() {
        picker = (NumberPicker) findViewById(R.id.numberPicker);
        cancelButton = (TextView) findViewById(R.id.cancel);
        confirmButton = (TextView) findViewById(R.id.confirm);
        // The divider is recolored once, before any values are set.
        setDividerColor(picker);
        // newVal is an index into the array for this pickerType. The range set by the loaders, 0
        // to length-1, keeps it in bounds.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (pickerType == 0)
                    selectedValue = tagItems[newVal];
                else if (pickerType == 1)
                    selectedValue = brandItems[newVal];
                else if (pickerType == 2)
                    selectedValue = productTypeItems[newVal];
                else if (pickerType == 3)
                    selectedValue = bankItems[newVal];
                else if (pickerType == 4)
                    selectedValue = identificationItems[newVal];
            }
        });

        // A single listener serves both buttons and tells them apart by view id.
        confirmButton.setOnClickListener(clickListener);
        cancelButton.setOnClickListener(clickListener);
    }

    /**
     * Type 0 sends a GET to the vehicleType path. The reply is expected to hold "code" and "tags",
     * where "tags" is an array of two-element arrays [name, code].
     */
    private void loadTagItems() {
        loadingDialog = new LoadingDialog(getContext(), R.style.customDialog);
        // All loaders share the application-wide queue.
        requestQueue = MyApplication.getInstance().getRequestQueue();
        // Volley delivers both callbacks on the main thread by default, so the picker can be
        // updated directly inside them.
        request = new StringRequest(
                Request.Method.GET,
                serverUrl + ApiUrls.vehicleType,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            // A body that is not JSON, or that lacks "code", throws here and goes
                            // to the catch below.
                            JSONObject json = new JSONObject(response);
                            int resCode = json.getInt("code");
                            // Any other code leaves the picker and tagItems untouched, and no
                            // message is shown.
                            if (resCode == 200) {
                                JSONArray jsonArray = json.getJSONArray("tags");
                                tagItems = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // toString turns a numeric code into text. For example,
                                    // ["Sedan", 3] stores "3" under "Sedan".
                                    JSONArray jsonArrayParam = jsonArray.getJSONArray(i);
                                    String tagName = jsonArrayParam.get(0).toString();
                                    String tagCode = jsonArrayParam.get(1).toString();
                                    tagItems[i] = tagName;
                                    tagCodeMap.put(tagName, tagCode);
                                }

                                // The displayed values are set before the range. max is length-1,
                                // so 3 names give values 0 to 2. An empty "tags" array gives -1,
                                // which NumberPicker.setMaxValue rejects with an
                                // IllegalArgumentException, and that lands in the catch.
                                picker.setDisplayedValues(tagItems);
                                picker.setMinValue(0);
                                picker.setMaxValue(tagItems.length - 1);
                                picker.setValue(0);
                            }
                        } catch (Exception ex) {
                            ToastDialog.showMessage(CarPickerDialog.this.getContext(), "提示", "网络异常访问失败");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Transport failures, timeouts after the retry and non-2xx replies all
                        // show one message, whatever the cause.
                        ToastDialog.showMessage(CarPickerDialog.this.getContext(), "提示", "加载失败,请检查网络");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }

            protected HashMap<String, String> buildParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                Log.e("CarPicker", "passing headers ");
                return headers;
            }
        };
        // The timeout is 10000 ms with one retry and a backoff multiplier of 1.0. Volley grows the
        // timeout by timeout × multiplier, so the retry waits 10000 + 10000 = 20000 ms, and a dead
        // server takes about 30 s in total before the error listener runs.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f
        ));
        // The call returns at once. The picker stays empty until the response arrives.
        requestQueue.add(request);
    }

    /**
     * Type 1 uses the same "tags" pair format as type 0, but reads from the vehicleCategory path
     * and fills brandItems and tagIdMap. Parse problems are only logged here, not shown to the
     * user.
     */
    private void loadBrandItems() {
        loadingDialog = new LoadingDialog(getContext(), R.style.customDialog);
        // The application-wide queue is reused rather than starting a new one per request.
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(
                Request.Method.GET,
                serverUrl + ApiUrls.vehicleCategory,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int resCode = json.getInt("code");
                            if (resCode == 200) {
                                JSONArray jsonArray = json.getJSONArray("tags");
                                brandItems = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONArray jsonArrayParam = jsonArray.getJSONArray(i);
                                    String tagName = jsonArrayParam.get(0).toString();
                                    String tagCode = jsonArrayParam.get(1).toString();
                                    brandItems[i] = tagName;
                                    tagIdMap.put(tagName, tagCode);
                                }

                                picker.setDisplayedValues(brandItems);
                                picker.setMinValue(0);
                                picker.setMaxValue(brandItems.length - 1);
                                picker.setValue(0);
                            } else {
                                Log.e("CarPicker", "");
                            }
                        } catch (Exception ex) {
                            Log.e("CarPicker", ex.getMessage());
                        }
                        // This runs after every parse attempt, success or not, and logs the raw
                        // response body.
                        Log.e("CarPicker", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastDialog.showMessage(CarPickerDialog.this.getContext(), "提示", "加载失败,请检查网络");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }

            protected HashMap<String, String> buildParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                Log.e("CarPicker", "passing headers ");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f
        ));
        requestQueue.add(request);
    }

    /**
     * Type 2 reads "product_types" as a list of objects and maps them to ProductTypes through Gson
     * instead of reading pairs by hand.
     */
    private void loadProductTypes() {
        loadingDialog = new LoadingDialog(getContext(), R.style.customDialog);
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(
                Request.Method.GET,
                serverUrl + ApiUrls.fetchProductTypes,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int resCode = json.getInt("code");
                            if (resCode == 200) {
                                Gson gson = new Gson();
                                JSONArray jsonArray = json.getJSONArray("product_types");
                                // The anonymous TypeToken subclass keeps the generic
                                // List<ProductTypes> type at runtime, which Gson needs to build
                                // the element objects.
                                Type listType = new TypeToken<List<ProductTypes>>() {
                                }.getType();
                                // The array is passed back to text because Gson parses strings and
                                // knows nothing of org.json objects.
                                List<ProductTypes> productTypes = gson.fromJson(jsonArray.toString(), listType);

                                productTypeItems = new String[productTypes.size()];
                                for (int i = 0; i < productTypes.size(); i++) {
                                    productTypeItems[i] = productTypes.get(i).getName();
                                    // Appending "" turns the id into a string, so numeric ids are
                                    // stored as their decimal text.
                                    productTypeIdMap.put(productTypes.get(i).getName(), productTypes.get(i).getId() + "");
                                }

                                picker.setDisplayedValues(productTypeItems);
                                picker.setMinValue(0);
                                picker.setMaxValue(productTypeItems.length - 1);
                                picker.setValue(0);
                            }
                        } catch (Exception ex) {
                            ToastDialog.showMessage(CarPickerDialog.this.getContext(), "提示", "网络异常访问失败");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastDialog.showMessage(CarPickerDialog.this.getContext(), "提示", "加载失败,请检查网络");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }

            protected HashMap<String, String> buildParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                Log.e("CarPicker", "passing headers ");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f
        ));
        requestQueue.add(request);
    }

    /**
     * Type 3 sends a POST to the banks path. It parses the "banks" array with the same
     * ProductTypes model, because only name and id are used.
     */
    private void loadBanks() {
        loadingDialog = new LoadingDialog(getContext(), R.style.customDialog);
        requestQueue = MyApplication.getInstance().getRequestQueue();
        // getParams returns an empty map, so the POST carries no form fields.
        request = new StringRequest(
                Request.Method.POST,
                serverUrl + ApiUrls.banks,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int resCode = json.getInt("code");
                            if (resCode == 200) {
                                Gson gson = new Gson();
                                JSONArray jsonArray = json.getJSONArray("banks");
                                Type listType = new TypeToken<List<ProductTypes>>() {
                                }.getType();
                                List<ProductTypes> productTypes = gson.fromJson(jsonArray.toString(), listType);

                                bankItems = new String[productTypes.size()];
                                for (int i = 0; i < productTypes.size(); i++) {
                                    bankItems[i] = productTypes.get(i).getName();
                                    bankIdMap.put(productTypes.get(i).getName(), productTypes.get(i).getId() + "");
                                }

                                picker.setDisplayedValues(bankItems);
                                picker.setMinValue(0);
                                picker.setMaxValue(bankItems.length - 1);
                                picker.setValue(0);
                            }
                        } catch (Exception ex) {
                            ToastDialog.showMessage(CarPickerDialog.this.getContext(), "提示", "网络异常访问失败");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastDialog.showMessage(CarPickerDialog.this.getContext(), "提示", "加载失败,请检查网络");
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }

            protected HashMap<String, String> buildParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                Log.e("CarPicker", "passing headers ");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f
        ));
        requestQueue.add(request);
    }

    /**
     * Type 4 reads "identification_type" in the same [name, code] pair format as types 0 and 1.
     * Only its error listener differs.
     */
    private void loadIdentificationTypes() {
        loadingDialog = new LoadingDialog(getContext(), R.style.customDialog);
        requestQueue = MyApplication.getInstance().getRequestQueue();
        request = new StringRequest(
                Request.Method.GET,
                serverUrl + ApiUrls.identificationType,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(response);
                    }

                    public void parseResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            int resCode = json.getInt("code");
                            if (resCode == 200) {
                                Gson gson = new Gson();
                                JSONArray jsonArray = json.getJSONArray("identification_type");
                                identificationItems = new String[jsonArray.length()];
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONArray jsonArrayParam = jsonArray.getJSONArray(i);
                                    String tagName = jsonArrayParam.get(0).toString();
                                    String tagCode = jsonArrayParam.get(1).toString();
                                    identificationItems[i] = tagName;
                                    identificationIdMap.put(tagName, tagCode);
                                }

                                picker.setDisplayedValues(identificationItems);
                                picker.setMinValue(0);
                                picker.setMaxValue(identificationItems.length - 1);
                                picker.setValue(0);
                            }
                        } catch (Exception ex) {
                            ToastDialog.showMessage(CarPickerDialog.this.getContext(), "提示", "网络异常访问失败");
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is present only when the server answered, so the status
                        // code is logged just for HTTP-level failures.
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            LogUtils.logError("Volley", "Error. HTTP Status Code:" + networkResponse.statusCode);
                        }

                        // Each branch logs the kind of error and shows its own message. An error
                        // that matches none of these classes is neither logged nor shown.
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
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                return buildParams();
            }

            protected HashMap<String, String> buildParams() {
                HashMap<String, String> map = new HashMap<String, String>();
                return map;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", token);
                Log.e("CarPicker", "passing headers ");
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                1,
                1.0f
        ));
        requestQueue.add(request);
    }

    // Recolors the picker's selection divider through its private "mSelectionDivider" field.
    public void setDividerColor(NumberPicker picker) {
        // NumberPicker offers no public setter for this drawable, so the private field is found by
        // name among the declared fields.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            // If no field has this name, the loop ends without a match and the default divider
            // stays.
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    // Failures while reading the color or setting the field are printed and
                    // ignored, leaving the divider as it was.
                    ColorDrawable colorDrawable = new ColorDrawable(picker.getResources().getColor((R.color.lightGrey)));
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // The field name is unique within the class, so the search stops after the first
                // match.
                break;
            }
        }
    }

    /**
     * A null array means the load has not finished or did not succeed. In that case, or when the
     * index is out of range, the target view keeps its old text.
     */
    private void setTargetText(String[] items) {
        int index = picker.getValue();
        if (items != null && index >= 0 && index < items.length)
            targetView.setText(items[index]);
    }

    /**
     * The order matters: inflate the layout, bind the views, then start the request. A response
     * arriving before initViews would find picker null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_car_picker);
        initViews();
        // Only one loader runs per dialog. Reopening the dialog runs onCreate again only for a new
        // instance, which fetches the list again.
        if (pickerType == 0)
            loadTagItems();
        else if (pickerType == 1)
            loadBrandItems();
        else if (pickerType == 2)
            loadProductTypes();
        else if (pickerType == 3)
            loadBanks();
        else if (pickerType == 4)
            loadIdentificationTypes();
    }

    /**
     * This field initializer runs during construction, before the constructor body. The listener
     * already exists when initViews attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm:
                    // picker.getValue() is used as an array index only when the array for this
                    // pickerType has been loaded and the value lies inside it.
                    if (pickerType == 0)
                        setTargetText(tagItems);
                    else if (pickerType == 1)
                        setTargetText(brandItems);
                    else if (pickerType == 2)
                        setTargetText(productTypeItems);
                    else if (pickerType == 3)
                        setTargetText(bankItems);
                    else if (pickerType == 4)
                        setTargetText(identificationItems);
                    // The dialog is dismissed even when no text was written, for example when
                    // confirm is pressed before the list loads.
                    CarPickerDialog.this.dismiss();
                    break;
                case R.id.cancel:
                    // Cancel leaves the target view untouched. Codes already stored in the static
                    // maps remain.
                    CarPickerDialog.this.dismiss();
                    break;
            }
        }
    };
}
