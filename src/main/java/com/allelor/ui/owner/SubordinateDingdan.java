/*
 * Shows one waybill product line and lets the user split its expected quantity between received
 * and damaged units, then posts that split to the server. onCreate reads the product's quantities
 * and ids from the launching intent and starts two GET requests for the damage cause and damage
 * type lists before looking up the views; their responses fill the two damage fields with the
 * first entry of each list. A single click listener drives back, the four counter buttons, the two
 * damage pickers and submit. Submit POSTs a form to the waybill's handle endpoint, and a
 * successful reply leads through skip() to returning RESULT_OK to the caller.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.allelor.Model.Damage;
import com.allelor.R;
import com.allelor.callback.SkipCallback;
import com.allelor.application.MyApplication;
import com.allelor.util.ApiUrls;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.DamageDialog;
import com.allelor.widget.LoadingDialog;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements SkipCallback so it can hand itself to ToastDialog after a successful save.
 */
public class SubordinateDingdan extends Activity implements SkipCallback {
    private TextView itemNameView;
    private TextView specificationView;
    private TextView qtyView;
    private TextView receiveQtyView;
    private TextView minusButton, addButton, add2Button, minus2Button;
    private Button submitButton;
    private RadioGroup radioGroup;
    private TextView damageTypeView, damageCauseView, damageNumView;
    private RelativeLayout damageType, damageCause;
    private ImageView backButton;
    private String itemName, specification, serverUrl, token;
    private DamageDialog damageDialog;
    /**
     * Static and public, so they outlive this instance and are reachable from other classes; set
     * here to the first entry's id of each loaded list and sent as form fields on submit.
     */
    public static int damageTypeId, damageCauseId;
    /**
     * Quantities and ids come from the intent extras; qty and receiveQty are only the starting
     * values, and the counters afterwards live in the TextViews.
     */
    private int qty, receiveQty, waybillProductsId, waybillId;
    private RequestQueue requestQueue;
    private StringRequest request;
    private LoadingDialog progressDialog;
    private List<Damage> damageTypes;
    private List<Damage> damageCauses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subordinate_dingdan);
        // Both the auth token and the base server address are read from shared preferences; every
        // request URL is serverUrl plus an ApiUrls path, and every request sends the token as its
        // Authorization header.
        token = PrefsUtil.getValue(SubordinateDingdan.this, "user", "token");
        serverUrl = PrefsUtil.getValue(SubordinateDingdan.this, "ServerAddress", "server_url");
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        itemName = bundle.getString("item_name");
        specification = bundle.getString("specification");
        qty = bundle.getInt("qty");
        receiveQty = bundle.getInt("receive_qty");
        waybillProductsId = bundle.getInt("waybill_products_id");
        waybillId = bundle.getInt("waybill_id");
        // The loads start before initViews, yet their responses touch the views; Volley delivers
        // responses on the main thread, so they run only after onCreate has returned and the views
        // are bound.
        loadDamageData(ApiUrls.fetchDamageCause);
        loadDamageData(ApiUrls.fetchDamageType);
        initViews();
        itemNameView.setText(itemName);
        specificationView.setText(specification);
        qtyView.setText(qty + "");
        receiveQtyView.setText(receiveQty + "");
        // Damaged units start as the shortfall, e.g. qty 10 and receive_qty 7 show 3 damaged, so
        // received plus damaged equals qty from the start.
        damageNumView.setText((qty - receiveQty) + "");
    }

    /**
     * Every counter button moves one unit between the received and damaged fields, which keeps
     * their sum equal to qty; the values are re-parsed from the TextViews on each click rather
     * than kept in fields.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    SubordinateDingdan.this.finish();
                    break;
                case R.id.submit:
                    // Submit only goes ahead when received plus damaged equals the expected
                    // quantity; otherwise a message dialog is shown and no request is sent.
                    int qtyCount = Integer.parseInt(qtyView.getText().toString());
                    int receiveQtyAndDamageQty = Integer.parseInt(receiveQtyView.getText().toString()) + Integer.parseInt(damageNumView.getText().toString());
                    if(receiveQtyAndDamageQty != qtyCount) {
                        ToastDialog.show(SubordinateDingdan.this, "提示", "实际数量与破损数量相加不等于应收数量");
                        break;
                    }
                    submitWaybill(waybillId);
                    break;
                // Moves one unit from received to damaged, e.g. 7/3 becomes 6/4; stops at received
                // 0, so neither field goes negative.
                case R.id.minus:
                    int receiveQtyMinus = Integer.parseInt(receiveQtyView.getText().toString());
                    int damageNumMinus = Integer.parseInt(damageNumView.getText().toString());
                    if(receiveQtyMinus - 1 < 0) {
                        break;
                    }
                    receiveQtyView.setText((receiveQtyMinus - 1) + "");
                    damageNumView.setText((damageNumMinus + 1) + "");
                    break;
                // Moves one unit back from damaged to received, stopping at damaged 0.
                case R.id.minus2:
                    int damageNumMinus2 = Integer.parseInt(damageNumView.getText().toString());
                    int receiveQtyMinus2 = Integer.parseInt(receiveQtyView.getText().toString());
                    if(damageNumMinus2 - 1 < 0) {
                        break;
                    }
                    damageNumView.setText((damageNumMinus2 - 1) + "");
                    receiveQtyView.setText((receiveQtyMinus2 + 1) + "");
                    break;
                case R.id.add:
                    int receiveQtyAdd = Integer.parseInt(receiveQtyView.getText().toString());
                    int damageNumAdd = Integer.parseInt(damageNumView.getText().toString());
                    // Received may rise only while it is below qty, e.g. with qty 10 a value of 10
                    // stays put, and damaged drops by the same unit.
                    if(receiveQtyAdd < Integer.parseInt(qtyView.getText().toString())) {
                        receiveQtyView.setText((receiveQtyAdd + 1) + "");
                        damageNumView.setText((damageNumAdd - 1) + "");
                    }
                    break;
                case R.id.add2:
                    int damageNumAdd2 = Integer.parseInt(damageNumView.getText().toString());
                    int receiveQtyAdd2 = Integer.parseInt(receiveQtyView.getText().toString());
                    // Mirror of the add case for the damaged field, capped at qty.
                    if(damageNumAdd2 < Integer.parseInt(qtyView.getText().toString())) {
                        damageNumView.setText((damageNumAdd2 + 1) + "");
                        receiveQtyView.setText((receiveQtyAdd2 - 1) + "");
                    }
                    break;
                case R.id.rl_damage_cause:
                    // A new dialog is built on each click from the list loaded earlier and given
                    // the TextView it is tied to; if the cause list has not arrived yet,
                    // damageCauses is still null when passed.
                    damageDialog = new DamageDialog(SubordinateDingdan.this, R.style.customDialog, damageCauses, damageCauseView, "破损原因");
                    damageDialog.show();
                    break;
                case R.id.rl_damage_type:
                    damageDialog = new DamageDialog(SubordinateDingdan.this, R.style.customDialog, damageTypes, damageTypeView, "破损类型");
                    damageDialog.show();
                    break;
            }
        }
    };

    /**
     * Binds the views and attaches the shared click listener; the radio group is looked up but
     * gets no listener here.
     */
    private void initViews() {
        this.itemNameView = (TextView) this.findViewById(R.id.item_name);
        this.specificationView = (TextView) this.findViewById(R.id.specification);
        this.receiveQtyView = (TextView) this.findViewById(R.id.receive_qty);
        this.qtyView = (TextView) this.findViewById(R.id.qty);
        this.radioGroup = (RadioGroup)this.findViewById(R.id.radioGroup1);
        this.minusButton = (TextView) this.findViewById(R.id.minus);
        this.minus2Button = (TextView) this.findViewById(R.id.minus2);
        this.backButton = (ImageView) this.findViewById(R.id.back);
        this.addButton = (TextView) this.findViewById(R.id.add);
        this.submitButton = (Button) this.findViewById(R.id.submit);
        this.add2Button = (TextView) this.findViewById(R.id.add2);
        this.damageType = (RelativeLayout) this.findViewById(R.id.rl_damage_type);
        this.damageCause = (RelativeLayout) this.findViewById(R.id.rl_damage_cause);
        this.damageTypeView = (TextView) this.findViewById(R.id.damage_type);
        this.damageCauseView = (TextView) this.findViewById(R.id.damage_cause);
        this.damageNumView = (TextView) this.findViewById(R.id.damage_num);
        this.damageCause.setOnClickListener(onClickListener);
        this.damageType.setOnClickListener(onClickListener);
        this.submitButton.setOnClickListener(onClickListener);
        this.minusButton.setOnClickListener(onClickListener);
        this.minus2Button.setOnClickListener(onClickListener);
        this.addButton.setOnClickListener(onClickListener);
        this.add2Button.setOnClickListener(onClickListener);
        this.backButton.setOnClickListener(onClickListener);
    }

    /**
     * Sends the current split for one product line as a form-encoded POST and shows a loading
     * dialog that every reply path dismisses.
     */
    private void submitWaybill(int waybill_id) {
        try {
            // The waybill id is placed in the URL path, while the product line id goes in the form
            // body.
            final String path = ApiUrls.waybills + "/" + waybill_id + "/handle_waybill";
            String url = serverUrl + path;
            progressDialog = new LoadingDialog(SubordinateDingdan.this, R.style.customDialog);
            progressDialog.show();
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(s);
                        int code = jsonObject.getInt("code");
                        // Only code 200 counts as saved; passing this activity as the callback is
                        // what leads to skip() and the result being returned. Any other code, a
                        // JSON parse error or a network error all show the same failure message.
                        if(code == 200) {
                            progressDialog.dismiss();
                            ToastDialog.show(SubordinateDingdan.this, "提示", "保存成功", SubordinateDingdan.this);
                        } else {
                            progressDialog.dismiss();
                            ToastDialog.show(SubordinateDingdan.this, "提示", "保存失败");
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        ToastDialog.show(SubordinateDingdan.this, "提示", "保存失败");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    progressDialog.dismiss();
                    ToastDialog.show(SubordinateDingdan.this, "提示", "保存失败");
                }
            }) {
                // Builds the form body: the product line id, the selected cause and type ids, and
                // the received count read straight from its TextView, so whatever is displayed at
                // submit time is what is sent.
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("waybill_product_id", waybillProductsId + "");
                    params.put("damage_cause_id", damageCauseId + "");
                    params.put("damage_type_id", damageTypeId + "");
                    params.put("receive_qty", receiveQtyView.getText().toString());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
        }
        // 10 s initial timeout with one retry; Volley grows the timeout by timeout times the
        // multiplier, so a retry waits about 20 s.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    /**
     * Loads one damage list by GET; the path passed in decides both the endpoint and which JSON
     * array and fields the response fills, so it must equal one of the two ApiUrls constants.
     */
    private void loadDamageData(final String path) {
        try {
            String url = serverUrl + path;
            // The loading dialog created here is only dismissed on failure paths and is replaced
            // by the next call, since both loads share the progressDialog and request fields.
            progressDialog = new LoadingDialog(SubordinateDingdan.this, R.style.customDialog);
            requestQueue = MyApplication.getInstance().getRequestQueue();
            request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        Gson gson = new Gson();
                        JSONObject jsonObject = new JSONObject(s);
                        int code = jsonObject.getInt("code");
                        if(code == 200) {
                            // The path is compared again inside the response, because the same
                            // method serves both lists; the cause reply carries its array under
                            // "cause" and the type reply under "types".
                            if(path.equals(ApiUrls.fetchDamageCause)) {
                                JSONArray jsonArray = jsonObject.getJSONArray("cause");
                                Type type = new TypeToken<List<Damage>>() {}.getType();
                                damageCauses = gson.fromJson(jsonArray.toString(), type);
                                // The first entry becomes the default selection; an empty array
                                // makes get(0) throw, which the catch handles by only dismissing
                                // the dialog.
                                damageCauseView.setText(damageCauses.get(0).getName());
                                damageCauseId = damageCauses.get(0).getId();
                            } else if(path.equals(ApiUrls.fetchDamageType)) {
                                JSONArray jsonArray = jsonObject.getJSONArray("types");
                                Type type = new TypeToken<List<Damage>>() {}.getType();
                                damageTypes = gson.fromJson(jsonArray.toString(), type);
                                damageTypeView.setText(damageTypes.get(0).getName());
                                damageTypeId = damageTypes.get(0).getId();
                            }
                        } else {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    progressDialog.dismiss();
                }
            }) {
                protected HashMap<String, String> buildParams() {
                    HashMap<String, String> params = new HashMap<String, String>();
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", token);
                    return headers;
                }

                @Override
                protected Map getParams() {
                    return buildParams();
                }
            };
        } catch (Exception e) {
        }
        // Both GETs use the same 10 s and one-retry policy as the submit request.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        requestQueue.add(request);
    }

    @Override
    public void skip() {
        Intent intent = new Intent(SubordinateDingdan.this, OwnerDingdanDetailsActivity.class);
        setResult(RESULT_OK, intent);
        this.finish();
    }
}
