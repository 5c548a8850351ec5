/*
 * An activity shown as a full-width panel at the bottom of the screen that lets the user take a
 * photo or pick one from the gallery, then hands the result back to its caller. Taking a photo
 * chains two permission requests, camera then storage, before launching the camera with a
 * timestamp-named output file. Picking opens the gallery directly. onActivityResult packs the Uri,
 * plus the file path for the camera, into the result Intent and finishes, using result code 1 for
 * a picked image and 2 for a taken one.
 */
package com.allelor.widget;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.allelor.R;
import com.allelor.ui.MPermissionsActivity;
import com.allelor.ui.UploadReceiptActivity;
import com.allelor.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;

//拍照和选择图片的对话框
public class PhotographDialog extends MPermissionsActivity {

    /**
     * Request codes for the two startActivityForResult calls, which onActivityResult switches on.
     */
    private final int REQUEST_SELECT_PHOTO = 9;
    private final int REQUEST_TAKE_PHOTO = 10;

    private String photoPath;
    private String selectedImageUri;
    private Button takePhotoButton; //拍照
    private Button selectPhotoButton; //选择图片
    private Button cancelButton; //取消
    /**
     * Set just before the camera is launched and read back when it returns.
     */
    Uri photoUri; //拍摄的图片路径


    private void initViews() {
        takePhotoButton = (Button) findViewById(R.id.menu_takePhoto);
        selectPhotoButton = (Button) findViewById(R.id.menu_selectPhoto);
        cancelButton = (Button) findViewById(R.id.menu_cancelPhoto);

        cancelButton.setOnClickListener(clickListener);
        selectPhotoButton.setOnClickListener(clickListener);
        takePhotoButton.setOnClickListener(clickListener);

    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {

                case R.id.menu_takePhoto:

                    // Request code 2 marks the camera permission. Its grant triggers the storage
                    // request in onPermissionGranted.
                    requestPermission(new String[]{Manifest.permission.CAMERA}, 2);

                    break;

                case R.id.menu_selectPhoto:
                    //选择照片
                    intent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, REQUEST_SELECT_PHOTO); // 打开相册
                    break;

                case R.id.menu_cancelPhoto:
                    // Cancel finishes without setting any result.
                    finish();
                    break;

                default:
                    break;
            }
        }


    };

    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        Intent intent;
        switch (requestCode) {
            case 2:
                // Storage permission is requested only after camera permission is granted, so both
                // must be granted before the camera opens.
                requestPermission(new String[] {  Manifest.permission.WRITE_EXTERNAL_STORAGE }, 3);
                break;
            case 3: //拍照

                // A timestamp to the second, such as a 14-digit yyyyMMddHHmmss value, becomes the
                // file name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                String dateString = sdf.format(System.currentTimeMillis());

                String photo = FileUtil.getStoragePath() + "/hyb/img/";
                File toFile = new File(photo);
                if (!toFile.exists()) {
                    // Creates the whole directory chain if it is absent.
                    toFile.mkdirs();
                }
                // 照片的命名，目标文件夹下，以当前时间为名字，防止重复
                File img = new File(photo, dateString+".jpg");
                photoUri = Uri.fromFile(img);
                photoPath = img.getPath();
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT tells the camera app to write the image to this file, so the photo
                // is read back from the Uri saved above rather than from the returned Intent.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(img));
                startActivityForResult(intent, REQUEST_TAKE_PHOTO); // 打开相机
                break;
            default:
                break;
        }
    }

    //获取相机或者图片地址
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent;
        switch (requestCode) {

            case REQUEST_SELECT_PHOTO:
                // data is checked before resultCode, because a pick that returns no Intent would
                // otherwise fail on getData.
                if (data != null) {
                    Uri uri = data.getData(); // 得到图片的路径uri
                    if (resultCode == RESULT_OK) { // 返回成功
                        selectedImageUri = uri.toString();
                        intent = new Intent(PhotographDialog.this,UploadReceiptActivity.class);
                        intent.putExtra("uri", uri);
                        // Result code 1 tells the caller that the Uri came from the gallery.
                        setResult(1, intent);
                        finish();
                    }
                }
                break;
            case REQUEST_TAKE_PHOTO:
                // The camera branch ignores data and relies on photoUri and photoPath saved at
                // launch.
                if (resultCode == RESULT_OK) {
                    intent = new Intent(PhotographDialog.this, UploadReceiptActivity.class);
                    intent.putExtra("uri", photoUri);
                    intent.putExtra("path", photoPath);
                    // Result code 2 marks a captured photo, and this result also carries the file
                    // path.
                    setResult(2, intent);
                    finish();
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photograph);
        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Stretches the window to the screen width and docks it at the bottom, so the activity
        // appears as a bottom menu.
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);
        getWindow().setGravity(Gravity.BOTTOM);

        initViews();
    }


}
