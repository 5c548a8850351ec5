/*
 * A RelativeLayout that layers a full-size TouchImageView, hidden at first, under a horizontal
 * progress bar centred vertically. setUrl starts a background task that reads the URL through a
 * ProgressInputStream and feeds a percentage to the bar as bytes arrive. When the task ends it
 * decodes the stream into the image: a good bitmap uses MATRIX scaling, and a failed load shows a
 * centred placeholder drawable. The constructor builds both child views, so getImageView and
 * setScaleType rely on it having run.
 */
package com.allelor.touchgallery.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.allelor.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class LoadingImageView extends RelativeLayout{
	protected Context context;
	protected TouchImageView imageView;
	protected ProgressBar progressBar;

	/**
	 * The image is added before the bar, so the bar draws on top of it. The image starts GONE, so
	 * only the bar is seen until a download finishes.
	 */
	protected void initViews(){
		imageView = new TouchImageView(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		imageView.setLayoutParams(layoutParams);
		addView(imageView);
		imageView.setVisibility(View.GONE);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		// setMargins takes raw pixels, so these side gaps are not scaled for screen density.
		params.setMargins(30, 0, 30, 0);

		progressBar.setLayoutParams(params);
		progressBar.setIndeterminate(false);
		// A maximum of 100 matches the whole-number percentage that the download task publishes.
		progressBar.setMax(100);
		addView(progressBar);

	}


	public LoadingImageView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public TouchImageView getImageView(){
		return imageView;
	}

	public void setScaleType(ImageView.ScaleType scaleType){
		imageView.setScaleType(scaleType);
	}

	public void setUrl(String url){
		new ImageDownloadTask().execute(url);
	}

	public class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap>{
		/**
		 * Runs on the worker thread. Any exception, such as a malformed URL or a failed
		 * connection, is printed and null is returned; showBitmap turns null into the placeholder.
		 */
		protected Bitmap downloadBitmap(String... params) {
			String url = params[0];
			Bitmap bm = null;
			try{
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				int lengthOfFile = conn.getContentLength();
				ProgressInputStream pis = new ProgressInputStream(is, 8192, lengthOfFile);
				pis.setProgressListener(new ProgressInputStream.ProgressListener() {
					@Override
					public void onProgress(float progress, long bytesLoaded, long bytesTotal) {
						// The listener's progress is treated as a fraction, so 0.42 becomes 42.
						// publishProgress hands the value to onProgressUpdate on the UI thread.
						publishProgress((int) (progress * 100));
					}
				});

				bm = BitmapFactory.decodeStream(pis);
				pis.close();
				is.close();
			}catch(Exception e){
				e.printStackTrace();
			}
			return bm;
		}

		/**
		 * Called from onPostExecute on the UI thread. Both branches end by showing the image and
		 * removing the bar.
		 */
		protected void showBitmap(Bitmap bitmap){
			if(bitmap == null){
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				Bitmap defaulfBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.no_photo);
				imageView.setImageBitmap(defaulfBitmap);
			}else{
				imageView.setScaleType(ImageView.ScaleType.MATRIX);
				imageView.setImageBitmap(bitmap);
			}
			imageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}

		protected void updateProgress(Integer... values){
			progressBar.setProgress(values[0]);
		}


		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadBitmap(params);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}
	}
}
