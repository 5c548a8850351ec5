/*
 * Shows a favourites screen made of a list inside a pull-to-refresh layout, plus a back button.
 * initViews finds the views once the layout is inflated, sets the refresh spinner's colour and
 * default size, and attaches the two listener fields. The back button finishes the activity
 * through a click listener that dispatches on the view id.
 */
package com.allelor.ui.owner;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.allelor.R;

public class MyFavoriteActivity extends Activity {
    private SwipeRefreshLayout swipeLayout;
    private ListView listView;

    private ImageView backButton; //返回按钮
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {

        }
    };

    /**
     * A single listener that can serve several views, chosen by view id; only R.id.back is
     * handled, and any other id falls through with no effect.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back:
                    finish();
                    break;
            }
        }
    };

    /**
     * Must run after setContentView, because every findViewById here depends on the inflated
     * layout.
     */
    private void initViews() {
        backButton = (ImageView)findViewById(R.id.back);
        listView = (ListView)findViewById(R.id.listView);
        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        swipeLayout.setColorSchemeResources(R.color.red2);
        swipeLayout.setOnRefreshListener(refreshListener);
        swipeLayout.setSize(SwipeRefreshLayout.DEFAULT);
        backButton.setOnClickListener(clickListener);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_favorite);
        initViews();
    }
}
