/*
 * Gives a GridView one square-cropped thumbnail cell per receipt image URL. The adapter reads the
 * list it was handed at each call and never copies it. getView reuses recycled cells and only sets
 * up size and style when it builds a new one. The same display options then load every image.
 */
package com.allelor.adapter.owner;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Receipt thumbnails for a GridView, one square cell per image URL, loaded through Universal
 * Image Loader.
 */
public class ReceiptGridAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mImageUrls;
	/**
	 * RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, roughly halving thumbnail memory.
	 * Caching in memory and on disk lets a scrolled-back cell load without fetching again.
	 */
	private DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

	public ReceiptGridAdapter(Context context, List<String> imageUrls) {
		this.mContext = context;
		this.mImageUrls = imageUrls;
	}

	@Override
	public int getCount() {
		// The list must not be null; a null list throws here as soon as the grid asks for its
		// size.
		return mImageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mImageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = (ImageView) convertView;
		// A recycled cell was built by this method, so the cast holds and its size and style carry
		// over; only a fresh cell is configured.
		if (imageView == null) {
			// 100 dp turned into pixels, for example 300 px at density 3, so the row height looks
			// the same across screens.
			int size = (int) (100 * mContext.getResources().getDisplayMetrics().density);
			imageView = new ImageView(mContext);
			imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// An opaque light grey background fills the cell while its image is still loading.
			imageView.setBackgroundColor(0xFFEEEEEE);
		}
		// Called for new and recycled cells alike, so a reused cell is pointed at the URL of its
		// new position.
		ImageLoader.getInstance().displayImage(mImageUrls.get(position), imageView, mOptions);
		return imageView;
	}
}
