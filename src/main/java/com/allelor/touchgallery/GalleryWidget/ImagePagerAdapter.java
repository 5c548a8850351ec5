/*
 * Builds each gallery page as a full-size TouchImageView and starts loading its URL into it,
 * returning the view itself as the page key, as BasePagerAdapter expects. Loading runs through the
 * shared ImageLoader singleton with one set of display options for all pages.
 */
package com.allelor.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import com.allelor.R;
import com.allelor.touchgallery.image.TouchImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One zoomable image per page, loaded from its URL through Universal Image Loader; a failed
 * load shows no_photo.
 */
public class ImagePagerAdapter extends BasePagerAdapter {

    /**
     * The options are built once and shared by every page. Memory and disk caching keep a page
     * that was swiped away and back from fetching again.
     */
    private final DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
            .showImageOnFail(R.drawable.no_photo).build();

    public ImagePagerAdapter(Context context, List<String> resources) {
        super(context, resources);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A new zoomable view is made for every page and never reused, so each page starts
        // unzoomed.
        TouchImageView imageView = new TouchImageView(mContext);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The load completes after this returns; until then the page is empty, and if the load
        // fails no_photo is shown.
        ImageLoader.getInstance().displayImage(mResources.get(position), imageView, mOptions);
        return imageView;
    }
}
