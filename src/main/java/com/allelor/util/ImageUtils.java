/*
 * Loads images from content URIs at reduced resolution, recompresses them as JPEG until they are
 * about 500 KB or less, and saves bitmaps to files. Both loaders decode from a ContentResolver
 * stream and pass the result through compressBitmap. loadScaledBitmap first reads only the
 * dimensions to choose a sample factor, while loadSampledBitmap always samples by 3.
 */
package com.allelor.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
	/**
	 * Estimates the size as InputStream.available() divided by 1000, returning 0 if opening or
	 * reading fails.
	 */
	public static int getStreamSizeKb(Context mContext, Uri uri) {
		int size = 0;
		try {
			InputStream in = mContext.getContentResolver().openInputStream(uri);
			size = in.available() / 1000;
			in.close();
		} catch (Exception e) {

		}
		return size;
	}

	public static Bitmap loadSampledBitmap(Activity act, Uri imgUri)
			throws IOException {
		// Opening and closing the stream once makes a missing or unreadable URI throw before any
		// decoding.
		act.getContentResolver().openInputStream(imgUri).close();

		BitmapFactory.Options opt = new BitmapFactory.Options();
		int width = opt.outWidth;
		int height = opt.outHeight;
		// The decoder may round a sample size of 3 down to a power of two.
		opt.inSampleSize = 3;

		opt.inDither = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = act.getContentResolver().openInputStream(imgUri);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		is.close();

		return compressBitmap(bitmap);
	}

	public static Bitmap compressBitmap(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		// Integer division means the loop stops once the data is under 501 KiB. Because options
		// drops by 10 only after each pass, the first re-encode is again at quality 100, then 90,
		// 80 and so on.
		while (baos.toByteArray().length / 1024 > 500) { // 循环判断如果压缩后图片是否大于500kb,大于继续压缩

			baos.reset();// 重置baos即清空baos

			image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中

			options -= 10;// 每次都减少10

		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
		// Returns a new bitmap decoded from the JPEG bytes; the input bitmap is left as it is.
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
		return bitmap;
	}

	/**
	 * Writes the bitmap at JPEG quality 100 to the hyb/img folder under FileUtil.getRootDir(),
	 * named bitName plus ".jpg", creating folders as needed and replacing any existing file. It
	 * returns null only if the file cannot be opened; flush and close errors are just printed.
	 */
	public static File saveBitmap(Bitmap bitmap, String bitName) {
		File file;
		String fileName = FileUtil.getRootDir() + "/hyb/img/";
		File path = new File(fileName);
		if (!path.exists()) {
			path.mkdirs();
		}
		file = new File(fileName + bitName + ".jpg");
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;

	}

	public static Bitmap loadScaledBitmap(Activity act, Uri imgUri)
			throws IOException {
		InputStream is = act.getContentResolver().openInputStream(imgUri);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true; // 只解码图片的边距信息，并不真正让解码Bitmap
		opt.inDither = true;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// A bounds-only decode returns no bitmap but fills outWidth and outHeight; both are -1 if
		// the stream cannot be decoded, and then null is returned.
		BitmapFactory.decodeStream(is, null, opt);
		is.close();

		int width = opt.outWidth;
		int height = opt.outHeight;
		Bitmap bitmap = null;

		if (width != -1 && height != -1) {
			float srcWidth = 480f; // 要显示的View的宽度
			float srcHeight = 800f;// 要显示的View的高度
			int inSimpleSize = 1; // 默认不缩放
			// The factor is the truncated ratio of the longer side to 480 for landscape or to 800
			// for portrait, so 2000x1500 gives 2000 / 480 = 4. Square images keep factor 1.
			if (width > height) {
				if (width > srcWidth) {
					inSimpleSize = (int) (width / srcWidth);
				}
			} else if (width < height) {
				if (height > srcHeight) {
					inSimpleSize = (int) (height / srcHeight);
				}
			}

			if (inSimpleSize <= 0) {
				inSimpleSize = 1;
			}

			// New options leave inJustDecodeBounds false so real pixels are decoded, and a fresh
			// stream is opened because the first one was consumed and closed.
			opt = new BitmapFactory.Options();
			opt.inSampleSize = inSimpleSize;
			opt.inDither = true;
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			is = act.getContentResolver().openInputStream(imgUri);
			Bitmap bit = BitmapFactory.decodeStream(is, null, opt);
			is.close();

			bitmap = compressBitmap(bit);
		}

		return bitmap;
	}
}
