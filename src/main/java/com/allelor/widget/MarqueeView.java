/*
 * Cycles through notice strings in a ViewFlipper, one single-line TextView per notice, rendered as
 * HTML. The constructor reads styled attributes for interval, animation duration, text size,
 * colour and gravity, and sets up the in and out animations. Notices are supplied with setNotices
 * and turned into views by refreshNotices, and setNoticesAndStart does both with ellipsis enabled.
 * Each view is tagged with its index so that click callbacks and getPosition can report which
 * notice it is.
 */
package com.allelor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.allelor.AppStyleables;
import com.allelor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 跑马灯
 */
public class MarqueeView extends ViewFlipper{

    /**
     * Set only when the layout supplies a duration. Otherwise the animation resources keep their
     * own durations.
     */
    private boolean hasCustomDuration = false;//是否自定义播放时间
    private int flipInterval = 2000;          //播放间隔时间
    private int animationDuration = 500;      //动画时间 in/out
    /**
     * Held in sp, because setTextSize without a unit interprets the value as sp.
     */
    private int textSize = 14;                //文字尺寸
    private int textColor = 0xFFFFFFFF;       //文字颜色
    private int gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
    private boolean ellipsize = false;        //是否显示省略号
    private List<String> notices;             //公告内容
    private OnNoticeClickListener listener;
    private Context context;


    /**
     * This is the only constructor, so the view is meant to be inflated from a layout.
     */
    public MarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context,attrs,0);
    }

    /**
     * 初始化公告视图
     */
    private TextView createNoticeView(String notice, int position) {
        TextView textView = new TextView(context);
        textView.setGravity(gravity);
        // Notice strings are parsed as HTML, so any tags in them are rendered rather than shown as
        // text.
        textView.setText(Html.fromHtml(notice));
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        textView.setSingleLine();
        if (ellipsize) {
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // This index tag is what getPosition reads back.
        textView.setTag(position);
        return textView;
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttrResId) {
        this.context = context;
        // Guarantees a non-null list before any notices are supplied.
        if (notices == null)notices=new ArrayList<>();

        //获得自定义的属性
        TypedArray ta = getContext().obtainStyledAttributes(attrs, AppStyleables.StyleableGroup.MarqueeViewStyle, defStyleAttrResId, 0);
        flipInterval = ta.getInteger(0, flipInterval);
        hasCustomDuration = ta.hasValue(1);
        animationDuration = ta.getInteger(1, animationDuration);
        if (ta.hasValue(2)) {
            // getDimension returns pixels, so the value is converted back to sp to match the unit
            // setTextSize uses.
            textSize = (int) ta.getDimension(2, textSize);
            textSize = pxToSp(textSize);
        }
        textColor = ta.getColor(3, textColor);
        // An unknown gravity value keeps the default of left and vertically centred.
        switch (ta.getInt(4, 0)) {
            case 0:
                gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                break;
            case 1:
                gravity = Gravity.CENTER;
                break;
            case 2:
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
        }
        ta.recycle();         //释放这些属性

        setFlipInterval(flipInterval);
        Animation animIn = AnimationUtils.loadAnimation(this.context, R.anim.anim_marquee_in);
        if (hasCustomDuration)
            animIn.setDuration(animationDuration);
        setInAnimation(animIn);
        Animation animOut = AnimationUtils.loadAnimation(this.context, R.anim.anim_marquee_out);
        if (hasCustomDuration)
            animOut.setDuration(animationDuration);
        setOutAnimation(animOut);
    }

    /**
     * px 转 sp
     */
    public int pxToSp(float spVal){
         // Divides by scaledDensity and rounds to the nearest integer. For example, 42 px at
         // scaledDensity 3.0 gives 14 + 0.5, which truncates to 14 sp.
         return (int) (spVal / context.getResources().getDisplayMetrics().scaledDensity + 0.5f );
    }

    /**
     * 设置省略号,并开启通告
     * @param notices
     */
    public void setNoticesAndStart(List<String> notices) {
        // Set before refreshNotices so that the newly created views get end ellipsis.
        this.ellipsize = true;
        setNotices(notices);
        refreshNotices();
    }

    /**
     * 刷新通告，有内容时返回true
     */
    public boolean refreshNotices() {
        boolean hasMultiple = false;
        // With a null or empty list, the current views stay in place and false is returned.
        if (notices != null && notices.size() != 0) {
            // Clears earlier views so that repeated refreshes do not accumulate children.
            removeAllViews();        //清空已有视图
            for (int i = 0; i < notices.size(); i++) {
                final TextView noticeView = createNoticeView(notices.get(i), i);
                // Copied into a final local so each click listener reports its own notice's index.
                final int index = i;
                noticeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onNoticeClick(index, noticeView);
                    }
                });
                addView(noticeView);
            }
            // A single notice is shown without flipping. Rotation starts only with two or more.
            if (notices.size() > 1) {
                startFlipping(); //开始轮播
            }
            hasMultiple = true;
        }
        return hasMultiple;
    }

    /**
     * 获得通知内容
     */
    public List<String> getNotices() {
        return notices;
    }

    /**
     * 获得当前的条目Id
     */
    public int getPosition() {
        // Reads the Integer index tag of the displayed child. This needs refreshNotices to have
        // added views first.
        return (int) getCurrentView().getTag();
    }

    public void setNotices(List<String> notices) {
        // Stores the list by reference without rebuilding any views. refreshNotices must be called
        // to display it.
        this.notices = notices;
    }

    public void setOnItemClickListener(OnNoticeClickListener listener) {
        this.listener = listener;
    }

    /**
     * 监听公告的点击事件，回调公告的position
     * 通过{@link #setOnItemClickListener(OnNoticeClickListener)}设置
     */
    public interface OnNoticeClickListener {
        void onNoticeClick(int position, TextView textView);
    }

}
