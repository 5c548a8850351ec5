/*
 * The camera's life follows the preview surface. surfaceCreated opens the camera and asks for a
 * single preview frame. surfaceDestroyed releases it, and so does onPause when the activity is
 * finishing. Each frame is decoded on a new worker thread, and the result is posted back to the UI
 * thread in onDecoded. onDecoded either requests one more frame or returns the text and finishes.
 * Because each request is one-shot and the next is made only after a decode returns, at most one
 * decode runs at a time. The camera field is the shared state that tells onDecoded whether the
 * camera is still open.
 */
package com.allelor.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.allelor.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * QR scanner. It shows the back camera's preview and decodes one frame at a time off the main
 * thread; the first code read is returned as RESULT_OK with the text in the extra "result".
 * Cancel, or a camera that cannot be opened, ends it without a result.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;
    /**
     * One reader serves every frame. Its hints are set in onCreate, before any frame can arrive.
     */
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        Map<DecodeHintType, Object> hints = new HashMap<DecodeHintType, Object>();
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        reader.setHints(hints);
        ((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
        findViewById(R.id.capture_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            // This rotates only the on-screen preview. The byte frames given to onPreviewFrame
            // keep the sensor orientation, which the QR reader handles in any rotation.
            camera.setDisplayOrientation(90);
            camera.startPreview();
            camera.setOneShotPreviewCallback(this);
        } catch (Exception e) {
            releaseCamera();
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released only when leaving for good. On an ordinary pause it is left for
        // surfaceDestroyed to release.
        if (isFinishing()) {
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping, so no frame is delivered for a camera that
            // is about to be released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field makes a second release do nothing. It also tells onDecoded that
            // the camera is gone.
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // The preview size is read here, on the callback thread, while the camera is open. The
        // worker thread only gets the bytes and the size.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, size.width, size.height);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onDecoded(text);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads a QR code from an NV21 preview frame (its luminance plane comes first); null when
     * the frame holds none.
     */
    private String decode(byte[] data, int width, int height) {
        // The crop is the whole frame: left and top 0, full width and height. false means no
        // horizontal flip. Only the first width*height bytes, the luminance plane, are read.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // reset runs whether or not a code was found, clearing state decodeWithState keeps, so
            // each frame is decoded afresh.
            reader.reset();
        }
    }

    private void onDecoded(String text) {
        // A result that arrives after the camera was released, because the surface went away or
        // the screen is finishing, is dropped.
        if (camera == null) {
            return;
        }
        if (text == null) {
            // No code was in this frame, so exactly one more frame is requested, keeping a single
            // decode in flight.
            camera.setOneShotPreviewCallback(this);
            return;
        }
        releaseCamera();
        Intent intent = new Intent();
        intent.putExtra("result", text);
        setResult(RESULT_OK, intent);
        finish();
    }
}
