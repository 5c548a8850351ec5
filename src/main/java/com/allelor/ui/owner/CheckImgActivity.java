/*
 * Shows a pager of images for one waybill. The launching intent's extras supply a list of image
 * addresses, a start index under "p" and a waybill id. The id is shown in a text view, the images
 * are shown in a swipeable gallery pager that opens at the start index, and the back image closes
 * the screen.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allelor.R;
import com.allelor.touchgallery.GalleryWidget.GalleryListeners;
import com.allelor.touchgallery.GalleryWidget.GalleryViewPager;
import com.allelor.touchgallery.GalleryWidget.ImagePagerAdapter;

import java.util.List;

public class CheckImgActivity extends Activity {
    private GalleryViewPager mViewPager;
    private int position;
    private TextView gridView_waybill_id;
    private ImageView iv_back;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_img);
        gridView_waybill_id =(TextView)findViewById(R.id.waybill_id);
        iv_back = (ImageView)findViewById(R.id.back);
        final Bundle extras=getIntent().getExtras();
        List<String> list= (List<String>)extras.getSerializable("list");
        // A missing waybill_id falls back to 0, and the number becomes text by concatenating it
        // with an empty string.
        int waybill_id=extras.getInt("waybill_id", 0);
        // getInt returns 0 when "p" is absent, so the pager then opens on the first image.
        position = extras.getInt("p");
        gridView_waybill_id.setText(waybill_id + "");
        final ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this, list);
        pagerAdapter.setPageSelectedListener(new GalleryListeners.PageSelectedListener() {
            @Override
            public void onPageSelected(int index) {

            }
        });
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
        mViewPager = (GalleryViewPager) findViewById(R.id.viewer);
        // Keeps up to three pages on each side of the current one alive, so nearby images need not
        // be rebuilt when swiping back and forth.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so the index refers to the adapter's pages.
        mViewPager.setCurrentItem(position);
    }
}
