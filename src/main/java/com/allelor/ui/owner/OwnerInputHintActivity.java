/*
 * Lets the user pick an address. Typing in the keyword box sends an AMap input-tip query scoped to
 * the city passed in by the launching screen. Matching responses are filtered and shown in a list.
 * The chosen text goes back to the caller as result code 3 and the screen closes. The chosen text
 * is either the raw typed text (confirm button) or a tapped tip's address and name. The `city`
 * field must be read in `onCreate` before `initViews`, because both the city label and every query
 * use it.
 */
package com.allelor.ui.owner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.allelor.R;
import com.allelor.util.HighlightUtils;
import com.allelor.util.map.MapUtils;

import java.util.ArrayList;
import java.util.List;

public class OwnerInputHintActivity extends AppCompatActivity implements Inputtips.InputtipsListener {
    /**
     * Icon fonts loaded from assets: the first styles the like icon and the second styles the
     * delete icon.
     */
    private Typeface iconTypeface, iconTypeface3;
    private TextView deleteIcon, likeIcon, cityText;
    private AutoCompleteTextView keyWordInput;
    private TextView confirmButton;
    private ImageView backIcon;
    /**
     * Read from the launching intent's "city" extra; scopes each tip query and fills the city
     * label.
     */
    private String city;

    private ListView tipListView;

    /**
     * Plain substring test via `indexOf`, used to drop unwanted tips by name.
     */
    public static boolean containsText(String source, String sub) {
        return source.indexOf(sub) != -1;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                // Returns the typed text untrimmed. Only an exactly empty box keeps the screen
                // open, so text made only of spaces is still returned.
                case R.id.confirm:
                    String details = keyWordInput.getText().toString();
                    if (!details.equals("")) {
                        Intent intent = new Intent(OwnerInputHintActivity.this, OwnerAddressActivity.class);
                        intent.putExtra("details", details);
                        // Result code 3 is what the caller must check for. The explicit class on
                        // the intent does not route the result; it is delivered to whichever
                        // screen started this one for a result.
                        setResult(3, intent);
                        finish();
                    }
                    break;
                case R.id.back:
                    finish();
                    break;
                case R.id.icon_del:
                    keyWordInput.setText("");
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews() {
        iconTypeface = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        iconTypeface3 = Typeface.createFromAsset(getAssets(), "iconfont/iconfont3.ttf");

        deleteIcon = (TextView) this.findViewById(R.id.icon_del);
        keyWordInput = (AutoCompleteTextView) findViewById(R.id.keyWord);
        confirmButton = (TextView) findViewById(R.id.confirm);
        backIcon = (ImageView) findViewById(R.id.back);
        tipListView = (ListView) findViewById(R.id.listView);
        // Edits drive the whole tip flow. Each change builds a fresh `Inputtips` request, so
        // responses can arrive out of order.
        keyWordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit sends a new async query. Only a response whose keyword still matches
                // the current input replaces the list.
                final String newText = s.toString().trim();
                if (!MapUtils.isEmpty(newText)) {
                    InputtipsQuery inputquery = new InputtipsQuery(newText, city);
                    Inputtips inputTips = new Inputtips(OwnerInputHintActivity.this, inputquery);
                    inputTips.setInputtipsListener(new Inputtips.InputtipsListener() {
                        @Override
                        public void onGetInputtips(List<Tip> tips, int i) {
                            // Both sides are trimmed the same way. Example: typing "ab" then "abc"
                            // sends two queries; if the "ab" reply lands last, the box reads
                            // "abc", so it is dropped.
                            if (newText.equals(keyWordInput.getText().toString().trim())) {
                                // Hands the accepted reply to the activity's own handler, which
                                // checks the status code and filters the tips.
                                OwnerInputHintActivity.this.onGetInputtips(tips, i);
                            }
                        }
                    });
                    inputTips.requestInputtipsAsyn();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        likeIcon = (TextView) findViewById(R.id.like);
        cityText = (TextView) findViewById(R.id.tv_city);
        likeIcon.setTypeface(iconTypeface);
        deleteIcon.setTypeface(iconTypeface3);
        cityText.setText(city);
        tipListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter maps positions straight to tips, so this is the tapped row's tip.
                Tip tip = (Tip) tipListView.getItemAtPosition(i);
                if (tip != null) {
                    Intent intent = new Intent(OwnerInputHintActivity.this, OwnerAddressActivity.class);
                    // Address and name are joined with no separator, e.g. address "X Road" and
                    // name "No. 5 Gate" give "X RoadNo. 5 Gate".
                    intent.putExtra("details", tip.getAddress() + tip.getName());
                    setResult(3, intent);
                    finish();
                }
            }
        });
        // All three controls share one listener that dispatches on view id.
        backIcon.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
        deleteIcon.setOnClickListener(clickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_owner_input_hint);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry an extras bundle; `city` is taken from its "city" key.
        city = bundle.getString("city");
        // Runs after `city` is set because `initViews` writes it to the label and the tip queries
        // read it.
        initViews();
    }

    @Override
    public void onGetInputtips(List<Tip> tips, int i) {
        // Any non-success status leaves the current list as it was.
        if (i == AMapException.CODE_AMAP_SUCCESS) {
            List<Tip> list = new ArrayList<>();
            for (int ii = 0; ii < tips.size(); ii++) {
                Tip tip = tips.get(ii);
                // Drops tips whose name contains either fixed word (bus or subway), e.g. a
                // subway-station tip. The kept tips stay in their original order.
                if (!containsText(tip.getName(), "公交") && !containsText(tip.getName(), "地铁")) {
                    list.add(tip);
                }
            }
            // Each accepted reply gets a new adapter, which fully replaces the previous list.
            TipAdapter adapter = new TipAdapter(OwnerInputHintActivity.this, list);
            tipListView.setAdapter(adapter);
            adapter.notifyDataSetChanged();

        }
    }

    /**
     * Backs the tip list. Item ids are simply positions, and `getItem` returns the `Tip` that the
     * click handler casts back.
     */
    private class TipAdapter extends BaseAdapter {
        private List<Tip> tips;
        private Context context;

        public TipAdapter(Context context, List<Tip> tips) {
            this.context = context;
            this.tips = tips;
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        @Override
        public Object getItem(int i) {
            return tips.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            // Rows are recycled; the holder stored in the view's tag avoids repeated
            // `findViewById` calls.
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.route_inputs, null);
                viewHolder.addressText = (TextView) convertView.findViewById(R.id.tv_address);
                viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Tip tip = tips.get(i);
            // The field named `addressText` shows the tip name, with the current box text
            // highlighted in red. The highlight uses the text at draw time, not the keyword that
            // produced the reply.
            viewHolder.addressText.setText(HighlightUtils.highlightKeyword(Color.parseColor("#FF0000"), tip.getName(), keyWordInput.getText().toString()));

            // The field named `nameText` shows the tip address.
            viewHolder.nameText.setText(tip.getAddress());
            return convertView;
        }

        private class ViewHolder {
            public TextView addressText;
            public TextView nameText;
        }
    }
}
