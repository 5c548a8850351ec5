/*
 * Shows a menu anchored at the bottom of the screen that gets a picture either from the gallery or
 * from the camera and returns it to the caller. Picking starts the gallery with request code 9.
 * Taking a photo first requests the camera permission (code 2), then storage (code 3), and only
 * then starts the camera with code 10, writing into a timestamped file under the external
 * directory. onActivityResult turns a gallery pick into result code 1 with the chosen "uri", and a
 * capture into result code 2 with the file's "uri" and "path". Cancelled or empty results leave
 * the menu open.
 */
package com.allelor.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.allelor.R;
import com.allelor.ui.BoarduserActivity;
import com.allelor.ui.MPermissionsActivity;
import com.allelor.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;

public class BoarduserPhotoDialog extends MPermissionsActivity {
    /**
     * These hold 9 and 10. The gallery request and onActivityResult use those numbers as literals,
     * so the values must change together.
     */
    private final int pickRequestCode;
    private final int captureRequestCode;
    private String imagePath, imageUri;
    private Button takePhotoButton, selectPhotoButton, cancelButton;
    /**
     * Set just before the camera starts and read when it returns, so the capture result can report
     * where the photo was written.
     */
    Uri photoUri;

    public BoarduserPhotoDialog() {
        this.pickRequestCode = 9;
        this.captureRequestCode = 10;
    }

    private void initViews() {
        this.takePhotoButton = (Button) findViewById(R.id.menu_takePhoto);
        this.selectPhotoButton = (Button) findViewById(R.id.menu_selectPhoto);
        this.cancelButton = (Button) findViewById(R.id.menu_cancelPhoto);
        this.cancelButton.setOnClickListener(this.clickListener);
        this.selectPhotoButton.setOnClickListener(this.clickListener);
        this.takePhotoButton.setOnClickListener(this.clickListener);
    }

    // Camera permission (2) is followed by the storage permission (3) before capturing
    @Override
    public void onPermissionGranted(int requestCode) {
        super.onPermissionGranted(requestCode);
        switch (requestCode) {
            case 2:
                requestPermission(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 3);
                return;
            case 3:
                // The name is the capture time to the second in yyyyMMddHHmmss form, giving 14
                // digits before ".jpg".
                String name = new SimpleDateFormat("yyyyMMddHHmmss").format(Long.valueOf(System.currentTimeMillis()));
                String root = FileUtil.getExternalDir() + "/hyb/img/";
                String roots = FileUtil.getExternalDir() + "/hyb/img2/";
                File mkdir = new File(root);
                // mkdirs creates the image folder and any missing parents before the camera is
                // asked to write into it.
                if (!mkdir.exists()) {
                    mkdir.mkdirs();
                }
                File imgFile = new File(root, name + ".jpg");
                this.photoUri = Uri.fromFile(imgFile);
                this.imagePath = imgFile.getPath();
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // "output" is the MediaStore.EXTRA_OUTPUT key, so the camera writes the full image
                // to this file.
                intent.putExtra("output", Uri.fromFile(imgFile));
                startActivityForResult(intent, this.captureRequestCode);
                return;
            default:
                return;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri url;
        Intent intent;
        switch (requestCode) {
            case 9:
                if (data != null) {
                    url = data.getData();
                    // -1 is RESULT_OK. A cancelled pick leaves the menu open.
                    if (resultCode == -1) {
                        this.imageUri = url.toString();
                        intent = new Intent(this, BoarduserActivity.class);
                        intent.putExtra("uri", url);
                        setResult(1, intent);
                        finish();
                        return;
                    }
                    return;
                }
                return;
            case 10:
                // This branch does not read data. It relies on photoUri and imagePath having been
                // set before the capture.
                if (resultCode == -1) {
                    intent = new Intent(this, BoarduserActivity.class);
                    intent.putExtra("uri", this.photoUri);
                    intent.putExtra("path", this.imagePath);
                    setResult(2, intent);
                    finish();
                    return;
                }
                return;
            default:
                return;
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.menu_takePhoto:
                    requestPermission(new String[]{"android.permission.CAMERA"}, 2);
                    return;
                case R.id.menu_selectPhoto:
                    intent = new Intent("android.intent.action.PICK", MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 9);
                    return;
                case R.id.menu_cancelPhoto:
                    finish();
                    return;
                default:
                    return;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_photograph);
        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = getWindow().getAttributes();
        p.width = d.getWidth();
        getWindow().setAttributes(p);
        // 80 is Gravity.BOTTOM, and with the width set to the display width the menu spans the
        // bottom of the screen.
        getWindow().setGravity(80);
        initViews();
    }
}
