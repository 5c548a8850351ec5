package com.allelor.touchgallery.GalleryWidget;

/**
 * Listener types of the image gallery.
 */
public class GalleryListeners {

    public interface PageSelectedListener {
        void onPageSelected(int position);
    }
}
