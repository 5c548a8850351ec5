/*
 * Full-screen swipeable viewer for images listed in the launching intent, opened at a chosen
 * index. The extras must hold a serializable list of strings under list and an int under p; the
 * list feeds an ImagePagerAdapter on a GalleryViewPager, and the back image closes the activity.
 */
package com.allelor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.allelor.R;
import com.allelor.touchgallery.GalleryWidget.GalleryViewPager;
import com.allelor.touchgallery.GalleryWidget.ImagePagerAdapter;
import com.allelor.touchgallery.GalleryWidget.BasePagerAdapter.PageSelectedListener;

import java.util.List;

public class ImageShower extends Activity{

    private GalleryViewPager viewPager;
    private int startPosition;
    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_shower);
        backButton=(ImageView)findViewById(R.id.back);
        Bundle bundle=getIntent().getExtras();
        // Missing extras would leave bundle null and fail here, so callers must always supply both
        // keys.
        List<String> listString=(List<String>)bundle.getSerializable("list");
        // Must be a valid index into the list; an absent p reads as 0, the first image.
        startPosition=bundle.getInt("p");

        final ImagePagerAdapter pagerAdapter = new ImagePagerAdapter(this,listString);
        pagerAdapter.setOnPageSelectedListener(new PageSelectedListener() {
            @Override
            public void onPageSelected(int position) {
            }
        });
        viewPager = (GalleryViewPager) findViewById(R.id.viewer);
        // Keeps three pages on each side of the current one built, so neighbouring images stay
        // loaded while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);//加载viewpager
        viewPager.setCurrentItem(startPosition);//设置当前位置


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
