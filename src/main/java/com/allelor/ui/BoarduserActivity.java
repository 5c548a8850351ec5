/*
 * Collects a user's personal and vehicle details plus up to seven photos on one form and uploads
 * them as a single multipart POST. onCreate reads the stored profile from the "user" preferences,
 * initViews fills the form from it, loadSavedImages shows the stored photo URLs, and
 * loadAuditStatus asks the server whether the name and ID fields must be locked. Each photo button
 * opens a picker with request codes 1 to 7, and onActivityResult turns the returned URI into an
 * on-screen bitmap and a File field, while code 8 returns the station province and city. The
 * next-step button validates the form and then submits, directly or through a re-audit
 * confirmation, via submitBoarduser. On success the server's user object replaces the stored
 * preferences and skip() closes the screen with RESULT_OK.
 */
package com.allelor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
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
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.allelor.Model.User;
import com.allelor.R;
import com.allelor.application.MyApplication;
import com.allelor.callback.SkipCallback;
import com.allelor.util.ApiUrls;
import com.allelor.util.CustomHttpStack;
import com.allelor.util.ImageUtils;
import com.allelor.util.LogUtils;
import com.allelor.util.MultipartRequest;
import com.allelor.util.PrefsUtil;
import com.allelor.util.TextValidator;
import com.allelor.util.ToastDialog;
import com.allelor.widget.BoarduserPhotoDialog;
import com.allelor.widget.CarPickerDialog;
import com.allelor.widget.DateWheelPicker;
import com.allelor.widget.LoadingDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SkipCallback so the success dialog shown after upload can close this screen through
 * skip().
 */
public class BoarduserActivity extends Activity implements SkipCallback
{
    private ImageView backView, handPhotoView, idCardFrontView, idCardBackView, drivingLicenceView, steerCardView, daoluView, yunshuView;
    private RadioGroup sexGroup;
    private Button handPhotoButton, idCardFrontButton, idCardBackButton, drivingLicenceButton, steerCardButton, daoluButton, yunshuButton, nextStepButton;
    private TextView mobileView, vehicleTypeView, vehicleModelView,
            vehicleDomView, stationProvinceView, stationCityView, agreementView;
    private CheckBox agreeCheckBox;
    private EditText nameEdit, idCardEdit, companyEdit, cubeEdit, licenceEdit, weightEdit, engineNumberEdit;
    private RelativeLayout vehicleTypeLayout, vehicleModelLayout, vehicleDomLayout, stationLayout;
    private LoadingDialog loadingDialog;
    /**
     * Form values are copied into these fields from preferences in onCreate and from the edit
     * boxes on submit, and getStringParams reads them when the request body is built. sex starts
     * at "1", the value the male radio button sets.
     */
    private String mobile, name, idCard, company, serverUrl, vehiclePlate, vehicleName,
            vehicleCategory, token, weight, cube,
            engineNumber, productionDate,
            vehicleStation, licensePlate, sex = "1", audit, accountId, userType;
    /**
     * Rebuilt from the upload response and written back to the "user" preferences as a whole.
     */
    private Map<String, Object> userInfoMap;
    /**
     * Station values start as "" so getStringParams can leave them out until a station is picked
     * with request code 8. The image URLs are filled by loadSavedImages, and image4Url, the
     * driving licence, is checked by the submit validation.
     */
    private String stationProvince = "", stationCity = "", stationDistrict = "", image1Url, image2Url, image3Url, image4Url, image5Url, image6Url, image7Url;
    /**
     * Photos picked in this session; each non-null one is uploaded under its slot name: hand photo
     * image1, ID front image2, ID back image3, driving licence image4, steer card image5, daolu
     * image6, yunshu image7.
     */
    File handPhotoFile, idCardFrontFile, idCardBackFile, drivingLicenceFile, steerCardFile, daoluFile, yunshuFile;
    private Bitmap bitmap;
    private boolean agreed = true;
    /**
     * Saved photo URLs in slot order image1 to image7; each thumbnail passes its slot index as "p"
     * so ImageShower opens at the matching entry.
     */
    private List<String> imagePaths;
    private SimpleDateFormat dateFormat;
    /**
     * Last URI returned by a picker under the "uri" extra.
     */
    Uri pickedUri;
    private ScrollView scrollView;
    private ImageLoader imageLoader;
    private DisplayImageOptions displayOptions;
    /**
     * Scroll offsets recorded when the hand photo or ID-front picker is opened.
     */
    private int scrollX, scrollY;
    /**
     * Empty means no id resolved; getStringParams then sends "2" for the type and "1" for the
     * category. onCreate overwrites both with the stored ids.
     */
    private String vehicleTypeId = "", vehicleCategoryId = "";
    /**
     * Only the hand photo result writes into this map.
     */
    private Map<String, File> imageFiles;
    /**
     * Set to this activity in onCreate; used as the context for the upload queue and for the error
     * toasts.
     */
    private Context appContext;
    /**
     * requestQueue is the application's shared queue, used for the profile request; uploadQueue is
     * this screen's own queue for the multipart upload.
     */
    private RequestQueue requestQueue, uploadQueue;
    private StringRequest stringRequest;

    /**
     * Resolves a content URI to a file path by reading the MediaStore DATA column of the first
     * row. Used for mid-sized driving licence photos so the original file is uploaded without
     * re-encoding. The cursor must hold at least one row with a non-null path.
     */
    private File getFileFromUri(Uri uri)
    {
        String[] proj = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor's lifetime to this activity, so it is not closed here.
        Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
        int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        actualimagecursor.moveToFirst();
        String imgPath = actualimagecursor.getString(actual_image_column_index);
        return new File(imgPath);
    }

    // 加载保存的图片
    private void loadSavedImages()
    {
        // Each URL is the server base address followed by the relative path stored under image1 to
        // image7. Those are the same keys parseUploadResponse saves after a successful upload.
        image1Url = serverUrl + PrefsUtil.getString(this, "user", "image1");
        image2Url = serverUrl + PrefsUtil.getString(this, "user", "image2");
        image3Url = serverUrl + PrefsUtil.getString(this, "user", "image3");
        image4Url = serverUrl + PrefsUtil.getString(this, "user", "image4");
        image5Url = serverUrl + PrefsUtil.getString(this, "user", "image5");
        image6Url = serverUrl + PrefsUtil.getString(this, "user", "image6");
        image7Url = serverUrl + PrefsUtil.getString(this, "user", "image7");
        // Each URL is appended in slot order before it is displayed. That order is what the "p"
        // indexes used by the thumbnail clicks depend on.
        if (null != image1Url)
        {
            imagePaths.add(image1Url);
            imageLoader.displayImage(image1Url, handPhotoView, displayOptions);
        }
        if (null != image2Url)
        {
            imagePaths.add(image2Url);
            imageLoader.displayImage(image2Url, idCardFrontView, displayOptions);
        }
        if (null != image3Url)
        {
            imagePaths.add(image3Url);
            imageLoader.displayImage(image3Url, idCardBackView, displayOptions);
        }
        if (null != image4Url)
        {
            imagePaths.add(image4Url);
            imageLoader.displayImage(image4Url, drivingLicenceView, displayOptions);
        }
        if (null != image5Url)
        {
            imagePaths.add(image5Url);
            imageLoader.displayImage(image5Url, steerCardView, displayOptions);
        }
        if (null != image6Url)
        {
            imagePaths.add(image6Url);
            imageLoader.displayImage(image6Url, daoluView, displayOptions);
        }
        if (null != image7Url)
        {
            imagePaths.add(image7Url);
            imageLoader.displayImage(image7Url, yunshuView, displayOptions);
        }
    }

    /**
     * Finds the views, wires one shared click listener and fills the form from the fields onCreate
     * read. It calls equals on vehicleName, vehicleCategory and productionDate, so onCreate must
     * have set them before this runs.
     */
    private void initViews()
    {
        // Fourteen-digit timestamp pattern used to name the bitmaps saved after each photo pick.
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        backView = (ImageView) findViewById(R.id.back);
        agreeCheckBox = (CheckBox) findViewById(R.id.cb_tiaokuan);
        agreementView = (TextView) findViewById(R.id.tv_tiaokuan);
        handPhotoView = (ImageView) findViewById(R.id.iv_hand_photo);
        idCardFrontView = (ImageView) findViewById(R.id.iv_id_card_front);
        idCardBackView = (ImageView) findViewById(R.id.iv_id_card_contrary);
        drivingLicenceView = (ImageView) findViewById(R.id.iv_driving_licence);
        steerCardView = (ImageView) findViewById(R.id.iv_steer_card);
        daoluView = (ImageView) findViewById(R.id.iv_daoluyunshu);
        yunshuView = (ImageView) findViewById(R.id.iv_yunshujingying);
        sexGroup = (RadioGroup) findViewById(R.id.group_sex);
        mobileView = (TextView) findViewById(R.id.tv_mobile);
        vehicleTypeView = (TextView) findViewById(R.id.tv_vehicle_type);
        vehicleModelView = (TextView) findViewById(R.id.tv_vehicle_model);
        nameEdit = (EditText) findViewById(R.id.et_real_name);
        idCardEdit = (EditText) findViewById(R.id.et_id_card);
        companyEdit = (EditText) findViewById(R.id.et_company);
        cubeEdit = (EditText) findViewById(R.id.et_size);
        licenceEdit = (EditText) findViewById(R.id.et_licence);
        engineNumberEdit = (EditText) findViewById(R.id.et_engine_num);
        vehicleDomView = (TextView) findViewById(R.id.tv_vehicle_dom);
        weightEdit = (EditText) findViewById(R.id.et_weight);
        stationLayout = (RelativeLayout) findViewById(R.id.rl_station);
        handPhotoButton = (Button) findViewById(R.id.btn_hand_photo);
        idCardFrontButton = (Button) findViewById(R.id.btn_id_card_front);
        idCardBackButton = (Button) findViewById(R.id.btn_iv_id_card_contrary);
        drivingLicenceButton = (Button) findViewById(R.id.btn_driving_licence);
        steerCardButton = (Button) findViewById(R.id.btn_steer_card);
        daoluButton = (Button) findViewById(R.id.btn_daoluyunshu);
        yunshuButton = (Button) findViewById(R.id.btn_yunshujingying);
        nextStepButton = (Button) findViewById(R.id.btn_next_step);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        vehicleTypeLayout = (RelativeLayout) findViewById(R.id.ly_vehicle_type);
        vehicleModelLayout = (RelativeLayout) findViewById(R.id.ly_vehicle_model);
        vehicleDomLayout = (RelativeLayout) findViewById(R.id.rl_vehicle_dom);
        stationProvinceView = (TextView) findViewById(R.id.tv_station_province);
        stationCityView = (TextView) findViewById(R.id.tv_station_city);

        // Buttons, thumbnails and layout rows all share clickListener, which dispatches on the
        // view id.
        vehicleTypeLayout.setOnClickListener(clickListener);
        vehicleModelLayout.setOnClickListener(clickListener);
        backView.setOnClickListener(clickListener);
        handPhotoButton.setOnClickListener(clickListener);
        idCardFrontButton.setOnClickListener(clickListener);
        idCardBackButton.setOnClickListener(clickListener);
        drivingLicenceButton.setOnClickListener(clickListener);
        steerCardButton.setOnClickListener(clickListener);
        daoluButton.setOnClickListener(clickListener);
        yunshuButton.setOnClickListener(clickListener);
        vehicleDomView.setOnClickListener(clickListener);
        nextStepButton.setOnClickListener(clickListener);
        vehicleDomLayout.setOnClickListener(clickListener);
        stationLayout.setOnClickListener(clickListener);
        agreementView.setOnClickListener(clickListener);
        handPhotoView.setOnClickListener(clickListener);
        idCardFrontView.setOnClickListener(clickListener);
        idCardBackView.setOnClickListener(clickListener);
        drivingLicenceView.setOnClickListener(clickListener);
        steerCardView.setOnClickListener(clickListener);
        daoluView.setOnClickListener(clickListener);
        yunshuView.setOnClickListener(clickListener);
        // Keeps sex in step with the radio buttons: male gives "1" and female gives "0". Any other
        // id leaves the current value.
        sexGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i)
            {
                switch (i)
                {
                    case R.id.radio_man:
                        sex = "1";
                        break;
                    case R.id.radio_woman:
                        sex = "0";
                        break;
                    default:
                }
            }
        });

        // Shown while the upload runs; every response path dismisses it.
        loadingDialog = new LoadingDialog(this, R.style.customDialog);
        imageFiles = new HashMap<String, File>();
        mobileView.setText(mobile);
        nameEdit.setText(name);
        idCardEdit.setText(idCard);
        companyEdit.setText(company);

        // 默认车辆类型
        if (vehicleName.equals(""))
        {
            // Default label when no vehicle name is stored. On submit the shown label is looked up
            // in CarPickerDialog.tagCodeMap to find vehicleTypeId.
            vehicleTypeView.setText("4.2米厢式车");
        }
        else
        {
            vehicleTypeView.setText(vehicleName);
        }
        // 默认货车用途
        if (vehicleCategory.equals(""))
        {
            // Default usage label, looked up in CarPickerDialog.tagIdMap on submit to find
            // vehicleCategoryId.
            vehicleModelView.setText("普通货车");
        }
        else
        {
            vehicleModelView.setText(vehicleCategory);
        }
        weightEdit.setText(weight);
        cubeEdit.setText(cube);
        licenceEdit.setText(vehiclePlate);
        engineNumberEdit.setText(engineNumber);
        // The stored station text is shown in the province label only; stationProvince and
        // stationCity stay "" until a new station is picked.
        stationProvinceView.setText(vehicleStation);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        if (!productionDate.equals(""))
        {
            // The stored production date is Unix seconds. It is multiplied by 1000L as a long to
            // get milliseconds, so 86400 becomes 86,400,000 ms, one day after the epoch, and is
            // shown as yyyy-MM-dd. A non-numeric value throws NumberFormatException here.
            int second = Integer.parseInt(productionDate);
            vehicleDomView.setText(formatter.format(new Date(second * 1000L)));
        }


        // Must be created here, before onCreate calls loadSavedImages, which appends to it.
        imagePaths = new ArrayList<String>();
    }

    /**
     * Starts true and is changed only by the driving licence result. Every submit path checks it
     * and refuses to upload while it is false.
     */
    private boolean imageClear = true;
    /**
     * Created as a field initializer, so it exists before initViews attaches it to the views.
     */
    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
                switch (view.getId())
                {
                    case R.id.back:
                        BoarduserActivity.this.finish();
                        break;
                    case R.id.rl_station:
                        // Request code 8; onActivityResult reads the province, city and district
                        // extras from the result.
                        Intent stationIntent = new Intent(BoarduserActivity.this, CheckProvinceActivity.class);
                        stationIntent.putExtra("address_type", "boarduser");
                        startActivityForResult(stationIntent, 8);
                        break;
                    case R.id.ly_vehicle_type:
                        // The picker is given the label it works with and a mode, 0 for vehicle
                        // type and 1 for vehicle usage.
                        CarPickerDialog carTypeDialog = new CarPickerDialog(BoarduserActivity.this, R.style.customDialog, vehicleTypeView, 0);
                        carTypeDialog.show();
                        break;
                    case R.id.ly_vehicle_model:
                        CarPickerDialog carModelDialog = new CarPickerDialog(BoarduserActivity.this, R.style.customDialog, vehicleModelView, 1);
                        carModelDialog.show();
                        break;
                    case R.id.rl_vehicle_dom:
                        DateWheelPicker dateWheelPicker = new DateWheelPicker(BoarduserActivity.this);
                        dateWheelPicker.showDatePicker(null);
                        // The listener is attached after the picker is shown. The picked date is
                        // parsed at local midnight and compared with now in whole seconds, so
                        // today's date passes and any later date is rejected with a toast. A parse
                        // failure is ignored and the label keeps its old text.
                        dateWheelPicker.setDateSelectListener(new DateWheelPicker.DateSelectListener()
                        {
                            @Override
                            public void onDateSelected(String date)
                            {
                                SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                                try
                                {
                                    long nowLong = System.currentTimeMillis();
                                    Date doneDate = sdf1.parse(date);
                                    long doneLong = doneDate.getTime();
                                    long nowSecond = nowLong / 1000;
                                    long doneSecond = doneLong / 1000;
                                    if (nowSecond < doneSecond)
                                    {
                                        ToastDialog.show3(BoarduserActivity.this, "提示", "生产日期不能大于当前时间");
                                    }
                                    else
                                    {
                                        vehicleDomView.setText(date);
                                    }
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                        });
                        break;
                    case R.id.iv_driving_licence:
                        // Opens the full-screen viewer at slot index 3 only when saved URLs exist.
                        if (imagePaths.size() != 0)
                        {
                            Intent imageIntent = new Intent(BoarduserActivity.this, ImageShower.class);
                            imageIntent.putExtra("list", (Serializable) imagePaths);
                            imageIntent.putExtra("p", 3);
                            startActivity(imageIntent);
                        }
                        break;
                    case R.id.btn_driving_licence:
                        // Request codes 1 to 7 match the photo slots; BoarduserPhotoDialog returns
                        // the picked image as a "uri" extra.
                        Intent drivingLicenceIntent = new Intent(BoarduserActivity.this, BoarduserPhotoDialog.class);
                        startActivityForResult(drivingLicenceIntent, 4);
                        break;
                    case R.id.iv_hand_photo:
                        if (imagePaths.size() != 0)
                        {
                            Intent imageIntent = new Intent(BoarduserActivity.this, ImageShower.class);
                            imageIntent.putExtra("list", (Serializable) imagePaths);
                            imageIntent.putExtra("p", 0);
                            startActivity(imageIntent);
                        }
                        Intent imageIntent = new Intent(BoarduserActivity.this, ImageShower.class);
                        imageIntent.putExtra("list", (Serializable) imagePaths);
                        imageIntent.putExtra("p", 0);
                        startActivity(imageIntent);
                        break;
                    case R.id.btn_hand_photo:
                        Intent handIntent = new Intent(BoarduserActivity.this, BoarduserPhotoDialog.class);
                        startActivityForResult(handIntent, 1);
                        // The current scroll position is recorded when the picker opens.
                        scrollY = scrollView.getScrollY();
                        scrollX = scrollView.getScrollX();
                        break;
                    case R.id.iv_id_card_front:
                        if (imagePaths.size() != 0)
                        {
                            Intent idcIntent = new Intent(BoarduserActivity.this, ImageShower.class);
                            idcIntent.putExtra("list", (Serializable) imagePaths);
                            idcIntent.putExtra("p", 1);
                            startActivity(idcIntent);
                        }
                        break;
                    case R.id.btn_id_card_front:
                        Intent idIntent = new Intent(BoarduserActivity.this, BoarduserPhotoDialog.class);
                        startActivityForResult(idIntent, 2);
                        scrollY = scrollView.getScrollY();
                        break;
                    case R.id.iv_id_card_contrary:
                        if (imagePaths.size() != 0)
                        {
                            Intent idiIntent = new Intent(BoarduserActivity.this, ImageShower.class);
                            idiIntent.putExtra("list", (Serializable) imagePaths);
                            idiIntent.putExtra("p", 2);
                            startActivity(idiIntent);
                        }
                        break;
                    case R.id.btn_iv_id_card_contrary:
                        Intent idiIntent = new Intent(BoarduserActivity.this, BoarduserPhotoDialog.class);
                        startActivityForResult(idiIntent, 3);
                        break;
                    case R.id.iv_steer_card:
                        if (imagePaths.size() != 0)
                        {
                            Intent steeriIntent = new Intent(BoarduserActivity.this, ImageShower.class);
                            steeriIntent.putExtra("list", (Serializable) imagePaths);
                            steeriIntent.putExtra("p", 4);
                            startActivity(steeriIntent);
                        }
                        break;
                    case R.id.btn_steer_card:
                        Intent steerIntent = new Intent(BoarduserActivity.this, BoarduserPhotoDialog.class);
                        startActivityForResult(steerIntent, 5);
                        break;
                    case R.id.iv_daoluyunshu:
                        if (imagePaths.size() != 0)
                        {
                            Intent daoluIntent = new Intent(BoarduserActivity.this, ImageShower.class);
                            daoluIntent.putExtra("list", (Serializable) imagePaths);
                            daoluIntent.putExtra("p", 5);
                            startActivity(daoluIntent);
                        }
                        break;
                    case R.id.btn_daoluyunshu:
                        Intent daoluyunshuIntent = new Intent(BoarduserActivity.this, BoarduserPhotoDialog.class);
                        startActivityForResult(daoluyunshuIntent, 6);
                        break;
                    case R.id.iv_yunshujingying:
                        if (imagePaths.size() != 0)
                        {
                            Intent yunshuIntent = new Intent(BoarduserActivity.this, ImageShower.class);
                            yunshuIntent.putExtra("list", (Serializable) imagePaths);
                            yunshuIntent.putExtra("p", 6);
                            startActivity(yunshuIntent);
                        }
                        break;
                    case R.id.btn_yunshujingying:
                        Intent yunshujingyingIntent = new Intent(BoarduserActivity.this, BoarduserPhotoDialog.class);
                        startActivityForResult(yunshujingyingIntent, 7);
                        break;
                    case R.id.tv_tiaokuan:
                        Intent hyIntent = new Intent(BoarduserActivity.this, HeyueActivity.class);
                        startActivity(hyIntent);
                        break;
                    case R.id.btn_next_step:
                        // The shown labels are turned into ids through CarPickerDialog's static
                        // maps. While a map is empty, the id keeps the value read from preferences
                        // in onCreate.
                        if (CarPickerDialog.tagCodeMap.size() != 0)
                        {
                            vehicleTypeId = CarPickerDialog.tagCodeMap.get(vehicleTypeView.getText().toString());
                        }
                        if (CarPickerDialog.tagIdMap.size() != 0)
                        {
                            vehicleCategoryId = CarPickerDialog.tagIdMap.get(vehicleModelView.getText().toString());
                        }
                        // The edit boxes are copied into fields here because getStringParams reads
                        // the fields, not the views, when the request is built.
                        name = nameEdit.getText().toString().trim();
                        idCard = idCardEdit.getText().toString().trim();
                        company = companyEdit.getText().toString().trim();
                        weight = weightEdit.getText().toString().trim();
                        cube = cubeEdit.getText().toString().trim();
                        licensePlate = licenceEdit.getText().toString().trim();
                        engineNumber = engineNumberEdit.getText().toString().trim();
                        agreed = agreeCheckBox.isChecked();
                        // From here productionDate holds the yyyy-MM-dd label text, or "" if none,
                        // in place of the stored seconds value, and that text is what gets sent as
                        // production_on.
                        productionDate = vehicleDomView.getText().toString().trim();
                        try
                        {
                            // Checks run in order and the first failure shows its message and
                            // stops: name present, name Chinese only, ID number, licence plate,
                            // stored driving licence URL, agreement checked. Company, weight, cube
                            // and engine number are not checked.
                            if (name.equals(""))
                            {
                                ToastDialog.show3(BoarduserActivity.this, "提示", "请填写真实姓名");
                            }
                            else if (TextValidator.isNotChinese(name))
                            {
                                ToastDialog.show3(BoarduserActivity.this, "提示", "姓名只能为中文");
                            }
                            else if (idCard.equals(""))
                            {
                                ToastDialog.show3(BoarduserActivity.this, "提示", "请填写身份证号");
                            }
                            else if (licensePlate.equals(""))
                            {
                                ToastDialog.show3(BoarduserActivity.this, "提示", "请填写车牌号");
                            }
                            else if (image4Url == null)
                            {
                                ToastDialog.show3(BoarduserActivity.this, "提示", "请上传驾驶证");
                            }
                            else if (!agreed)
                            {
                                ToastDialog.show3(BoarduserActivity.this, "提示", "请阅读天合物流云平台承运方协议");
                            }

                            else if (accountId.equals("1"))
                            {
                                // For account_id "1", audit "0" or "2" submits straight away,
                                // while "1" asks for confirmation first because a change triggers
                                // a new audit. Any other audit value does nothing. Other accounts
                                // submit directly.
                                if (audit.equals("0"))
                                {
                                    if (imageClear)
                                    {
                                        submitBoarduser();
                                    }
                                    else
                                    {
                                        ToastDialog.show3(BoarduserActivity.this, "提示", "图片不清晰，请重新拍照上传");
                                    }
                                }
                                else if (audit.equals("1"))
                                {
                                    ReauditDialog reauditDialog = new ReauditDialog(BoarduserActivity.this, R.style.customDialog);
                                    reauditDialog.show();
                                }
                                else if (audit.equals("2"))
                                {
                                    if (imageClear)
                                    {
                                        submitBoarduser();
                                    }
                                    else
                                    {
                                        ToastDialog.show3(BoarduserActivity.this, "提示", "图片不清晰，请重新拍照上传");
                                    }
                                }
                            }
                            else
                            {
                                if (imageClear)
                                {
                                    submitBoarduser();
                                } else
                                {
                                    ToastDialog.show3(BoarduserActivity.this, "提示", "图片不清晰，请重新拍照上传");
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            // Any exception raised during validation or submit, such as equals on
                            // a null accountId or audit, ends here with a generic error toast.
                            ToastDialog.show3(BoarduserActivity.this, "提示", "未知错误");
                        }
                        break;
                    default:
                        break;
                }
        }
    };

    /**
     * Confirmation dialog that reuses the logout dialog layout with its own message. Cancel only
     * dismisses it. Confirm submits when imageClear is true, otherwise shows the unclear-image
     * toast, and dismisses the dialog in both cases.
     */
    class ReauditDialog extends Dialog
    {
        private TextView cancelView;
        private TextView confirmView;
        private TextView messageView;
        private Context context;

        public ReauditDialog(Context context, int theme)
        {
            super(context, theme);
            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.dialog_logout);
            cancelView = (TextView) findViewById(R.id.cancel);
            confirmView = (TextView) findViewById(R.id.confirm);
            messageView = (TextView) findViewById(R.id.text);
            messageView.setText("一旦修改将重新审核");
            cancelView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ReauditDialog.this.dismiss();
                }
            });
            confirmView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The same image-clarity gate as the direct submit paths.
                    if (imageClear)
                    {
                        submitBoarduser();
                    }
                    else
                    {
                        ToastDialog.show3(BoarduserActivity.this, "提示", "图片不清晰，请重新拍照上传");
                    }

                    ReauditDialog.this.dismiss();
                }
            });
        }
    }

    // 加载审核状态
    private void loadAuditStatus()
    {
        // POSTs to the profile endpoint with the stored token as the Authorization header. A 200
        // reply whose admin_audit is "true" disables the name and ID edits; every other reply,
        // parse failure or network error leaves the form unchanged.
        try
        {
            String userProfileUrl = serverUrl + ApiUrls.userProfile;
            requestQueue = MyApplication.getInstance().getRequestQueue();
            stringRequest = new StringRequest(Request.Method.POST, userProfileUrl,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                switch (code)
                                {
                                    case 200:
                                        String adminAudit = jsonObject.getString("admin_audit");
                                        if (adminAudit.equals("true"))
                                        {
                                            nameEdit.setEnabled(false);
                                            idCardEdit.setEnabled(false);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            catch (JSONException e)
                            {

                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                        }
                    })
            {
                protected HashMap<String, String> getEmptyParams()
                {
                    return new HashMap<>();
                }

                @Override
                public Map<String, String> getHeaders()
                {
                    HashMap<String, String> headerParams = new HashMap<>();
                    headerParams.put("Authorization", token);
                    return headerParams;
                }

                // An empty map means Volley sends the POST without form fields.
                @Override
                protected Map getParams()
                {
                    return getEmptyParams();
                }
            };
        }
        catch (Exception e)
        {
        }
        // 10-second timeout, one retry and a backoff multiplier of 1.0, so the retry also waits 10
        // seconds.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
        requestQueue.add(stringRequest);
    }

    // 提交上车人信息
    private void submitBoarduser()
    {
        try
        {
            // 设置按钮不可点击
            nextStepButton.setClickable(false);
            nextStepButton.setBackgroundColor(getResources().getColor(R.color.gray9));
            String url = serverUrl + ApiUrls.updateUser;
            // One request queue using CustomHttpStack, instead of the application's shared queue, is
            // built on the first submit and stopped when the screen is destroyed.
            if (uploadQueue == null) {
                uploadQueue = Volley.newRequestQueue(appContext, new CustomHttpStack());
            }
            loadingDialog.show();
            // MultipartRequest is given the file parts, text fields and token header by the three
            // overrides below; the listener and error listener handle the outcome.
            MultipartRequest multipartRequest = new MultipartRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        public void onResponse(String response)
                        {
                            parseUploadResponse(response);
                        }

                        // On code 200 it rebuilds the stored user profile from the response and
                        // shows the success dialog; any other code shows the server's msg and
                        // restores the button.
                        public void parseUploadResponse(String response)
                        {
                            try
                            {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                String msg = jsonObject.getString("msg");
                                switch (code)
                                {
                                    case 200:
                                        String userString = jsonObject.getString("user");
                                        Gson gson = new Gson();

                                        // The user object is parsed twice: Gson gives the typed
                                        // getters, and a JSONObject gives the raw user_type,
                                        // vehicle_data and picture_data strings.
                                        User userData = gson.fromJson(userString, User.class);
                                        JSONObject object = new JSONObject(userString);
                                        String userType = object.getString("user_type");
                                        String vehicleData = object.getString("vehicle_data");
                                        String pictureData = object.getString("picture_data");
                                        JSONObject vehicleObject = new JSONObject(vehicleData);
                                        // 保存用户信息到本地
                                        userInfoMap = new HashMap<>();
                                        userInfoMap.put("token", token);
                                        userInfoMap.put("user_name", PrefsUtil.getString(BoarduserActivity.this, "user", "user_name"));
                                        userInfoMap.put("user_pwd", PrefsUtil.getString(BoarduserActivity.this, "user", "user_pwd"));
                                        userInfoMap.put("user_type", userType);
                                        userInfoMap.put("name", userData.getName());
                                        userInfoMap.put("user_id", userData.getId());
                                        userInfoMap.put("email", userData.getEmail());
                                        userInfoMap.put("fax", userData.getFax());
                                        userInfoMap.put("title", userData.getTitle());
                                        userInfoMap.put("zip", userData.getZip());
                                        userInfoMap.put("province", userData.getProvince());
                                        userInfoMap.put("city", userData.getCity());
                                        userInfoMap.put("county", userData.getCounty());
                                        userInfoMap.put("town", userData.getTown());
                                        userInfoMap.put("street", userData.getStreet());
                                        userInfoMap.put("account_id", userData.getAccount_id());
                                        userInfoMap.put("user_mobile", userData.getMobile());
                                        userInfoMap.put("user_id_card", userData.getId_card());
                                        userInfoMap.put("company", userData.getCompany());
                                        userInfoMap.put("vehicle_id", userData.getVehicle_id());
                                        userInfoMap.put("user_points", userData.getPoints());
                                        userInfoMap.put("waybill_count", userData.getWaybill_count());
                                        userInfoMap.put("telephone", userData.getTelephone());
                                        userInfoMap.put("audit", userData.getAudit());
                                        // 判断用户类型
                                        if (userType.equals(""))
                                        {
                                        }
                                        else if (userType.equals("Owner"))
                                        {
                                        }
                                        else if (userType.equals("Driver"))
                                        {
                                            // Vehicle fields are copied only for drivers whose
                                            // vehicle_id is not the text "null". Values come
                                            // partly from the raw vehicle JSON and partly from the
                                            // Gson vehicle object.
                                            if (object.getString("vehicle_id").equals("null") || vehicleObject.equals("{}"))
                                            {

                                            }
                                            else
                                            {
                                                userInfoMap.put("vehicle_name", vehicleObject.getString("name"));
                                                userInfoMap.put("vehicle_weight", vehicleObject.getString("weight"));
                                                userInfoMap.put("vehicle_plate", vehicleObject.getString("plate"));
                                                userInfoMap.put("category", vehicleObject.getString("category"));
                                                userInfoMap.put("vehicle_type_id", vehicleObject.getString("vehicle_type_id"));
                                                userInfoMap.put("vehicle_category_id", vehicleObject.getString("vehicle_category_id"));
                                                userInfoMap.put("vehicle_engine_number", userData.getVehicle_data().getVehicle_engine_number());
                                                userInfoMap.put("vehicle_production_on", userData.getVehicle_data().getVehicle_production_on());
                                                userInfoMap.put("vehicle_station", userData.getVehicle_data().getVehicle_station());
                                                userInfoMap.put("cube", vehicleObject.getString("cube"));
                                                userInfoMap.put("vehicle_score", userData.getVehicle_data().getVehicle_score());
                                                userInfoMap.put("vehicle_finished_count", userData.getVehicle_data().getVehicle_finished_count());
                                            }
                                            // picture_data "{}" means no pictures. Otherwise each
                                            // non-null image path is stored under image1 to
                                            // image7, the keys loadSavedImages reads next time.
                                            if (pictureData.equals("{}"))
                                            {
                                            }
                                            else
                                            {
                                                if (userData.getPicture_data().getImage1() != null)
                                                {
                                                    userInfoMap.put("image1", userData.getPicture_data().getImage1());
                                                }
                                                if (userData.getPicture_data().getImage2() != null)
                                                {
                                                    userInfoMap.put("image2", userData.getPicture_data().getImage2());
                                                }
                                                if (userData.getPicture_data().getImage3() != null)
                                                {
                                                    userInfoMap.put("image3", userData.getPicture_data().getImage3());
                                                }
                                                if (userData.getPicture_data().getImage4() != null)
                                                {
                                                    userInfoMap.put("image4", userData.getPicture_data().getImage4());
                                                }
                                                if (userData.getPicture_data().getImage5() != null)
                                                {
                                                    userInfoMap.put("image5", userData.getPicture_data().getImage5());
                                                }
                                                if (userData.getPicture_data().getImage6() != null)
                                                {
                                                    userInfoMap.put("image6", userData.getPicture_data().getImage6());
                                                }
                                                if (userData.getPicture_data().getImage7() != null)
                                                {
                                                    userInfoMap.put("image7", userData.getPicture_data().getImage7());
                                                }
                                            }
                                        }
                                        // Clearing first means the saved group holds only this
                                        // map. Keys it lacks, such as vehicle fields for
                                        // non-drivers, are gone afterwards.
                                        PrefsUtil.clear(BoarduserActivity.this, "user");
                                        PrefsUtil.saveAll(BoarduserActivity.this, "user", userInfoMap);
                                        // Passes this activity as the SkipCallback, whose skip()
                                        // sets RESULT_OK and finishes.
                                        ToastDialog.show2(BoarduserActivity.this, "提示", "上传成功", BoarduserActivity.this);
                                        loadingDialog.dismiss();
                                        nextStepButton.setClickable(true);
                                        nextStepButton.setBackgroundColor(getResources().getColor(R.color.red));
                                        break;
                                    default:
                                        loadingDialog.dismiss();
                                        nextStepButton.setClickable(true);
                                        ToastDialog.show3(BoarduserActivity.this, "提示", msg);
                                        nextStepButton.setBackgroundColor(getResources().getColor(R.color.red));
                                        break;
                                }

                            }
                            catch (JSONException e)
                            {
                                // Reached when the response or a required key cannot be parsed;
                                // the button and dialog are restored the same way as on a server
                                // error.
                                ToastDialog.show3(appContext, "提示", "网络异常访问失败！");
                                nextStepButton.setBackgroundColor(getResources().getColor(R.color.red));
                                nextStepButton.setClickable(true);
                                loadingDialog.dismiss();
                            }
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            // Logs the HTTP status when one is present, then picks a message by
                            // error type. NoConnectionError is tested before NetworkError because
                            // it is a subclass of it. Error types not listed get no toast, but the
                            // button and dialog are still restored.
                            NetworkResponse networkResponse = error.networkResponse;
                            if (networkResponse != null)
                            {
                                // Log error response
                                LogUtils.logError("Volley", "Error. HTTP Status Code:"
                                        + networkResponse.statusCode);
                            }

                            if (error instanceof TimeoutError)
                            {
                                LogUtils.logError("Volley", "TimeoutError");
                                ToastDialog.show3(appContext, "提示", "网络超时，请检查网络设置");
                            }
                            else if (error instanceof NoConnectionError)
                            {
                                LogUtils.logError("Volley", "NoConnectionError");
                                ToastDialog.show3(appContext, "提示", "网络未连接，请检查网络设置");
                            }
                            else if (error instanceof AuthFailureError)
                            {
                                LogUtils.logError("Volley", "AuthFailureError");
                                ToastDialog.show3(appContext, "提示", "身份验证失败，请重新登录");
                            }
                            else if (error instanceof ServerError)
                            {
                                LogUtils.logError("Volley", "ServerError");
                                ToastDialog.show3(appContext, "提示", "网络异常访问失败");
                            }
                            else if (error instanceof NetworkError)
                            {
                                LogUtils.logError("Volley", "NetworkError");
                                ToastDialog.show3(appContext, "提示", "网络异常访问失败");
                            }
                            else if (error instanceof ParseError)
                            {
                                LogUtils.logError("Volley", "ParseError");
                                ToastDialog.show3(appContext, "提示", "网络异常访问失败");
                            }

                            nextStepButton.setBackgroundColor(getResources().getColor(R.color.red));
                            nextStepButton.setClickable(true);
                            loadingDialog.dismiss();
                        }
                    })
            {
                @Override
                public Map<String, File> getFileParams()
                {
                    // File parts are named image1 to image7 and added only for slots that have a
                    // File from this session, so untouched photos are not re-sent.
                    Map<String, File> params = new HashMap<>();
                    long now = System.currentTimeMillis();
                    String time = dateFormat.format(now);
                    idCardFrontView.setDrawingCacheEnabled(true);
                    idCardFrontView.setDrawingCacheEnabled(false);
                    if (handPhotoFile != null)
                    {
                        params.put("image1", handPhotoFile);
                    }
                    if (idCardFrontFile != null)
                    {
                        params.put("image2", idCardFrontFile);
                    }
                    if (idCardBackFile != null)
                    {
                        params.put("image3", idCardBackFile);
                    }
                    if (drivingLicenceFile != null)
                    {
                        params.put("image4", drivingLicenceFile);
                    }
                    if (steerCardFile != null)
                    {
                        params.put("image5", steerCardFile);
                    }
                    if (daoluFile != null)
                    {
                        params.put("image6", daoluFile);
                    }
                    if (yunshuFile != null)
                    {
                        params.put("image7", yunshuFile);
                    }
                    return params;
                }

                @Override
                public Map<String, String> getStringParams()
                {
                    // Text fields from the snapshot taken on submit, with the default ids when
                    // none were resolved. Station fields are sent only once a station was picked.
                    // For each attached file a nameN=imageN pair is added; for example, with only
                    // a licence photo attached just name4=image4 is sent.
                    Map<String, String> params = new HashMap<>();

                    params.put("sex", sex);
                    params.put("name", name);
                    params.put("id_card", idCard);
                    params.put("company", company);
                    if (vehicleTypeId.equals(""))
                    {
                        params.put("vehicle_type_id", "2");
                    }
                    else
                    {
                        params.put("vehicle_type_id", vehicleTypeId);
                    }
                    if (vehicleCategoryId.equals(""))
                    {
                        params.put("vehicle_category_id", "1");
                    }
                    else
                    {
                        params.put("vehicle_category_id", vehicleCategoryId);
                    }

                    params.put("limit_weight", weight);
                    params.put("limit_cube", cube);
                    params.put("license_plate", licensePlate);
                    params.put("engine_number", engineNumber);
                    params.put("production_on", productionDate);
                    if (!stationProvince.equals(""))
                    {
                        params.put("station_province", stationProvince);
                    };
                    if (!stationCity.equals(""))
                    {
                        params.put("station_city", stationCity);
                    };
                    if (handPhotoFile != null)
                    {
                        params.put("name1", "image1");
                    }

                    if (idCardFrontFile != null)
                    {
                        params.put("name2", "image2");
                    }

                    if (idCardBackFile != null)
                    {
                        params.put("name3", "image3");
                    }

                    if (drivingLicenceFile != null)
                    {
                        params.put("name4", "image4");
                    }

                    if (steerCardFile != null)
                    {
                        params.put("name5", "image5");
                    }

                    if (daoluFile != null)
                    {
                        params.put("name6", "image6");
                    }

                    if (yunshuFile != null)
                    {
                        params.put("name7", "image7");
                    }
                    return params;
                }

                @Override
                public Map<String, String> getHeaders()
                {
                    // The same token header as the profile request.
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", token);
                    return headers;
                }
            };
            // Same policy as the profile request: one retry after a 10-second timeout.
            multipartRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 1, 1.0f));
            uploadQueue.add(multipartRequest);
        }
        catch (Exception e)
        {
        }
    }



    /**
     * A null Intent, such as a cancelled picker, is ignored. For codes 1 to 7 the "uri" extra is
     * decoded into a bitmap, shown in its slot, and saved as a new file named with the current
     * timestamp. An IOException leaves the slot's previous file in place.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null)
        {
            // Read for every request code, including 8, which uses only the string extras.
            pickedUri = data.getParcelableExtra("uri");
            switch (requestCode)
            {
                case 1:
                    try
                    {
                        if (pickedUri != null)
                        {
                            bitmap = ImageUtils.loadSampledBitmap(this, pickedUri);
                            handPhotoView.setImageBitmap(bitmap);
                            long now = System.currentTimeMillis();

                            String time = dateFormat.format(now);
                            File file = ImageUtils.saveBitmap(bitmap, time);
                            // The hand photo is also recorded in imageFiles, which no other slot
                            // writes to.
                            imageFiles.put("identiy-A", file);
                            handPhotoFile = file;
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    break;
                case 2:
                    try
                    {
                        if (pickedUri != null)
                        {
                            bitmap = ImageUtils.loadSampledBitmap(this, pickedUri);
                            idCardFrontView.setImageBitmap(bitmap);
                            long now = System.currentTimeMillis();
                            String time = dateFormat.format(now);
                            File file = ImageUtils.saveBitmap(bitmap, time);
                            idCardFrontFile = file;
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    break;
                case 3:
                    try
                    {
                        if (pickedUri != null)
                        {
                            bitmap = ImageUtils.loadSampledBitmap(this, pickedUri);
                            idCardBackView.setImageBitmap(bitmap);
                            long now = System.currentTimeMillis();
                            String time = dateFormat.format(now);
                            File file = ImageUtils.saveBitmap(bitmap, time);
                            idCardBackFile = file;
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    break;
                // The driving licence is graded by stream size in KB. 0 changes nothing. 30 KB is
                // marked unclear, sets imageClear false and clears the file. 200 KB is between 50
                // and 500, so the original file from MediaStore is used. 800 KB, or exactly 50,
                // takes the else branch and re-saves the scaled bitmap. Every non-zero size also
                // displays the bitmap.
                case 4:
                    try
                    {
                        File file = null;
                        if (pickedUri != null)
                        {

                            int imageSize = ImageUtils.getStreamSizeKb(BoarduserActivity.this, pickedUri);
                            bitmap = ImageUtils.loadScaledBitmap(this, pickedUri);
                            if (imageSize == 0)
                            {

                            }
                            else
                            {
                                long now = System.currentTimeMillis();
                                String time = dateFormat.format(now);
                                if (imageSize < 50)
                                {
                                    imageClear = false;
                                    ToastDialog.show3(BoarduserActivity.this, "提示", "图片不清晰，请重新拍照上传");
                                }
                                else if (imageSize > 50 && imageSize < 500)
                                {
                                    imageClear = true;
                                    file = getFileFromUri(pickedUri);
                                }
                                else
                                {
                                    imageClear = true;
                                    file = ImageUtils.saveBitmap(bitmap, time);
                                }
                                drivingLicenceView.setImageBitmap(bitmap);
                                // In the unclear case file is still null here, so a licence photo
                                // picked earlier is dropped.
                                drivingLicenceFile = file;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                    }
                    break;
                case 5:
                    try
                    {
                        if (pickedUri != null)
                        {
                            bitmap = ImageUtils.loadSampledBitmap(this, pickedUri);
                            steerCardView.setImageBitmap(bitmap);
                            long now = System.currentTimeMillis();
                            String time = dateFormat.format(now);
                            File file = ImageUtils.saveBitmap(bitmap, time);
                            steerCardFile = file;
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    break;
                case 6:
                    try
                    {
                        if (pickedUri != null)
                        {
                            bitmap = ImageUtils.loadSampledBitmap(this, pickedUri);
                            daoluView.setImageBitmap(bitmap);
                            long now = System.currentTimeMillis();
                            String time = dateFormat.format(now);
                            File file = ImageUtils.saveBitmap(bitmap, time);
                            daoluFile = file;
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    break;
                case 7:
                    try
                    {
                        if (pickedUri != null)
                        {
                            bitmap = ImageUtils.loadSampledBitmap(this, pickedUri);
                            yunshuView.setImageBitmap(bitmap);
                            long now = System.currentTimeMillis();
                            String time = dateFormat.format(now);
                            File file = ImageUtils.saveBitmap(bitmap, time);
                            yunshuFile = file;
                        }
                    }
                    catch (IOException e)
                    {
                    }
                    break;
                // The station result sets the fields getStringParams sends and updates both
                // labels. The district is kept but not sent.
                case 8:
                    stationProvince = data.getStringExtra("province");
                    stationCity = data.getStringExtra("city");
                    stationDistrict = data.getStringExtra("district");
                    stationProvinceView.setText(stationProvince);
                    stationCityView.setText(stationCity);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The order matters: preferences are read first, initViews then builds the form from them and
     * creates imagePaths, and only then are the saved images appended and the audit status
     * requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boarduser);
        imageLoader = ImageLoader.getInstance();
        appContext = this;
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The server base is read from the "ServerAddress" group; every request URL and saved
        // image URL is built on it.
        serverUrl = PrefsUtil.getString(this, "ServerAddress", "server_url");
        token = PrefsUtil.getString(this, "user", "token");
        userType = PrefsUtil.getString(this, "user", "user_type");

        mobile = PrefsUtil.getString(this, "user", "user_mobile");
        name = PrefsUtil.getString(this, "user", "name");
        idCard = PrefsUtil.getString(this, "user", "user_id_card");
        vehiclePlate = PrefsUtil.getString(this, "user", "vehicle_plate");
        vehicleName = PrefsUtil.getString(this, "user", "vehicle_name");
        weight = PrefsUtil.getString(this, "user", "vehicle_weight");
        company = PrefsUtil.getString(this, "user", "company");
        token = PrefsUtil.getString(this, "user", "token");
        vehicleCategory = PrefsUtil.getString(this, "user", "category");
        cube = PrefsUtil.getString(this, "user", "cube");
        vehicleTypeId = PrefsUtil.getString(this, "user", "vehicle_type_id");
        vehicleCategoryId = PrefsUtil.getString(this, "user", "vehicle_category_id");

        engineNumber = PrefsUtil.getString(this,"user","vehicle_engine_number");
        productionDate = PrefsUtil.getString(this,"user","vehicle_production_on");
        vehicleStation = PrefsUtil.getString(this,"user","vehicle_station");

        accountId = PrefsUtil.getString(this, "user", "account_id");
        audit = PrefsUtil.getString(this, "user", "audit");

        // Saved photos are cached in memory and on disk and decoded as RGB_565, which uses 2 bytes
        // per pixel instead of ARGB_8888's 4.
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        initViews();
        loadSavedImages();
        loadAuditStatus();
    }

    /**
     * Called back by the success dialog, so the calling screen receives RESULT_OK.
     */
    @Override
    public void skip()
    {
        setResult(RESULT_OK);
        finish();

    }

    @Override
    protected void onDestroy()
    {
        // Only the private upload queue is stopped; the shared application queue is left running.
        if (uploadQueue != null)
        {
            uploadQueue.stop();
        }
        super.onDestroy();
    }
}
