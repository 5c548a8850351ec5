package com.allelor.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Base for screens that need runtime permissions. A screen calls requestPermission with a request
 * code and does the guarded work in onPermissionGranted for that code. A denial calls nothing.
 */
public class MPermissionsActivity extends Activity {

    /**
     * Calls onPermissionGranted at once when every permission is already granted, otherwise asks
     * the user and calls it from onRequestPermissionsResult once all are granted.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            }
        }
        onPermissionGranted(requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        onPermissionGranted(requestCode);
    }

    /**
     * Runs when every permission asked for with this request code is granted.
     */
    public void onPermissionGranted(int requestCode) {
    }
}
