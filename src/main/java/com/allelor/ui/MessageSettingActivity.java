/*
 * Lets the user choose the hours in which push messages may arrive and switch push on or off. Each
 * choice is applied to JPush and saved under the "message_setting" preferences. onCreate reads the
 * stopped state from JPush and the saved time label before initViews uses them. Clicking the time
 * row opens a TimeRangeDialog with this activity as its RangeCallback, so the chosen hours come
 * back through onRangeChanged.
 */
package com.allelor.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ielse.view.SwitchView;

import cn.jpush.android.api.JPushInterface;

import com.allelor.R;
import com.allelor.callback.RangeCallback;
import com.allelor.util.PrefsUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MessageSettingActivity extends Activity implements RangeCallback {

    private Context context;
    private ImageView backButton;

    private LinearLayout messageTimeLayout;
    private SwitchView switchView;

    /**
     * Collects the values set in this activity instance, "message_time" and "isPushStop". It
     * starts empty in initViews, and each save passes the whole map to PrefsUtil.
     */
    private Map<String, Object> settingValues;
    private TextView timeText;
    private boolean pushStopped;
    private boolean pushEnabled;
    private String savedTime;


    /**
     * Hour 24 stands for midnight: it is shown as 00:00 and turned into 0 before being passed to
     * JPush. The exception is when both ends are 24, which is labelled all day and passed on as 24
     * and 24. For example, 24 and 8 give the label 从00:00至8:00 and push hours 0 to 8, while 9 and
     * 17 give 从9:00至17:00 with no zero padding.
     */
    @Override
    public void onRangeChanged(int min_hour, int max_hour) {
        // Passed to JPush as the set of days, holding all seven values 0 through 6.
        Set<Integer> tag_times = new HashSet<Integer>();
        tag_times.add(1);
        tag_times.add(2);
        tag_times.add(3);
        tag_times.add(4);
        tag_times.add(5);
        tag_times.add(6);
        tag_times.add(0);
        String time;
        if (min_hour == 24 && max_hour == 24) {
            time = "全天";
            settingValues.put("message_time", time);
        } else if (min_hour == 24 && max_hour != 24) {
            time = "从00:00至" + max_hour + ":00";
            min_hour = 0;
            settingValues.put("message_time", time);
        } else if (min_hour != 24 && max_hour == 24) {
            time = "从" + min_hour + ":00至00:00";
            max_hour = 0;
            settingValues.put("message_time", time);
        } else {
            time = "从" + min_hour + ":00至" + max_hour + ":00";
            settingValues.put("message_time", time);
        }
        timeText.setText(time);
        PrefsUtil.save(context, "message_setting", settingValues);
        JPushInterface.setPushTime(getApplicationContext(), tag_times, min_hour, max_hour);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_setting);
        context = this;
        pushStopped = JPushInterface.isPushStopped(context);
        savedTime = PrefsUtil.read(this, "message_setting", "message_time");
        initViews();
    }

    private void initViews() {
        settingValues = new HashMap<>();

        timeText = (TextView) findViewById(R.id.time);
        // With no saved label (an empty string), the all-day label is shown, the same text
        // onRangeChanged writes for 24 to 24.
        if (savedTime.equals(""))
            timeText.setText("全天");
        else
            timeText.setText(savedTime);

        backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        messageTimeLayout = (LinearLayout) findViewById(R.id.message_time);
        messageTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimeRangeDialog(context,
                        R.style.customDialog, MessageSettingActivity.this).show();
            }
        });
        switchView = (SwitchView) findViewById(R.id.switchView);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushEnabled = switchView.a();
                if (pushEnabled) {
                    JPushInterface.resumePush(context);
                } else {
                    JPushInterface.stopPush(context);
                }
                // The stopped flag is read back from JPush after the call rather than taken from
                // pushEnabled, so the saved isPushStop value matches the state JPush reports.
                pushStopped = JPushInterface.isPushStopped(context);
                settingValues.put("isPushStop", pushStopped);
                PrefsUtil.save(context, "message_setting", settingValues);
            }
        });
        // The switch starts opened exactly when JPush reported push as not stopped in onCreate.
        switchView.setOpened(!pushStopped);
    }
}
