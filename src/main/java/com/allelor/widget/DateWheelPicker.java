/*
 * Builds date pickers from WheelView columns inside a plain Dialog and reports the chosen value as
 * a string through DateSelectListener. showDateTimePicker uses year, month, day and hour wheels
 * with years based at minYear, and it reports "yyyy-MM-dd HH:00". showDatePicker hides the hour
 * wheel, bases years at defaultMinYear and reports "yyyy-MM-dd". In both methods, listeners on the
 * year and month wheels give the day wheel a new adapter with bounds chosen by month length and
 * the leap-year rule. The confirm handler calls dateSelectListener directly, so
 * setDateSelectListener has to be called before a picker is confirmed.
 */
package com.allelor.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.allelor.R;
import com.kankan.wheel.widget.WheelView;
import com.kankan.wheel.widget.a;
import com.kankan.wheel.widget.b;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DateWheelPicker {

  private Context context;
  private Dialog dialog;
  /**
   * Year wheel index i stands for minYear + i in showDateTimePicker. Each conversion there adds or
   * subtracts this value, so changing it shifts them all together. It is static, so the change
   * would reach every instance.
   */
  private static int minYear = 2000;
  private static int maxYear = 2100;
  /**
   * Plays the role of minYear for showDatePicker: index i stands for defaultMinYear + i.
   */
  private static int defaultMinYear = 1980;
  private static int defaultMaxYear = 2100;
  private DateSelectListener dateSelectListener;

  public DateWheelPicker(Context context) {
    this.context = context;
  }

  public interface DateSelectListener {
    void onDateSelected(String time);
  }

  public void setDateSelectListener(DateSelectListener dateSelectListener) {
    this.dateSelectListener = dateSelectListener;
  }

  /**
   * A null argument falls back to the current time; a non-null Calendar is only read, never
   * changed.
   */
  public void showDateTimePicker(Calendar currentDate) {
    final Calendar c;
    if (currentDate == null) {
      c = Calendar.getInstance();
    } else {
      c = currentDate;
    }
    int year = c.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based (January is 0), so it is used as the month wheel index
    // directly, and the tests against the month lists add 1.
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);
    // Month numbers are stored as strings because they are compared with String.valueOf(month +
    // 1). February is in neither list, so it falls through to the leap-year branch.
    String[] longMonths = {"1", "3", "5", "7", "8", "10", "12"};
    String[] shortMonths = {"4", "6", "9", "11"};
    final List longList = Arrays.asList(longMonths);
    final List shortList = Arrays.asList(shortMonths);

    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.time_layout, null);
    final WheelView yearWheel = (WheelView) view.findViewById(R.id.year);
    a yearAdapter = new a(minYear, maxYear);
    yearWheel.setAdapter(yearAdapter);// 设置"年"的显示数据
    yearWheel.setCyclic(true);// 可循环滚动
    yearWheel.setLabel("年");// 添加文字
    // The index is the year minus the base, e.g. 2024 - 2000 gives 24.
    yearWheel.setCurrentItem(year - minYear);// 初始化时显示的数据

    final WheelView monthWheel = (WheelView) view.findViewById(R.id.month);
    a monthAdapter = new a(1, 12);
    monthWheel.setAdapter(monthAdapter);
    monthWheel.setCyclic(true);
    monthWheel.setLabel("月");
    monthWheel.setCurrentItem(month);

    final WheelView dayWheel = (WheelView) view.findViewById(R.id.day);
    dayWheel.setCyclic(true);
    // Example: March has month 2, giving "3", which is in longList, so the bounds are 1 and 31.
    // February gives "2", which is in neither list. Then 2024 (divisible by 4, not by 100) takes
    // bounds 1 and 29, and 1900 (divisible by 100, not by 400) takes 1 and 28.
    if (longList.contains(String.valueOf(month + 1))) {
      dayWheel.setAdapter(new a(1, 31));
    } else if (shortList.contains(String.valueOf(month + 1))) {
      dayWheel.setAdapter(new a(1, 30));
    } else {
      if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
        dayWheel.setAdapter(new a(1, 29));
      } else {
        dayWheel.setAdapter(new a(1, 28));
      }
    }
    dayWheel.setLabel("日");
    // Day of month 5 becomes index 4, since the day wheel's first index stands for day 1.
    dayWheel.setCurrentItem(day - 1);

    final WheelView hourWheel = (WheelView) view.findViewById(R.id.hour);
    a hourAdapter = new a(0, 23);
    hourWheel.setAdapter(hourAdapter);
    hourWheel.setCyclic(true);
    hourWheel.setLabel("时");
    hourWheel.setCurrentItem(hour);

    // A year change matters only for February, so this recomputes the bounds from the new year
    // (minYear + newValue) and the month wheel's current index.
    b yearListener = new b() {

      @Override
      public void a(WheelView wheel, int oldValue, int newValue) {
        int n_year = minYear + newValue;
        if (longList.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
          dayWheel.setAdapter(new a(1, 31));
        } else if (shortList.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
          dayWheel.setAdapter(new a(1, 30));
        } else {
          if ((n_year % 4 == 0 && n_year % 100 != 0) || n_year % 400 == 0) {
            dayWheel.setAdapter(new a(1, 29));
          } else {
            dayWheel.setAdapter(new a(1, 28));
          }
        }
      }
    };
    // After each new day adapter, the current day index is clamped to the new last index. For
    // example, day 31 (index 30) moved to April becomes index 29, which is day 30.
    b monthListener = new b() {

      @Override
      public void a(WheelView wheel, int oldValue, int newValue) {
        int n_month = newValue + 1;
        if (longList.contains(String.valueOf(n_month))) {
          dayWheel.setAdapter(new a(1, 31));
        } else if (shortList.contains(String.valueOf(n_month))) {
          dayWheel.setAdapter(new a(1, 30));
          dayWheel.setCurrentItem(Math.min(dayWheel.getCurrentItem(), 29));
        } else {
          // The year here comes from the year wheel's current index plus minYear, not from the
          // year captured when the dialog opened.
          if (((yearWheel.getCurrentItem() + minYear) % 4 == 0 && (yearWheel.getCurrentItem()
              + minYear) % 100 != 0) || (yearWheel.getCurrentItem() + minYear) % 400 == 0) {
            dayWheel.setAdapter(new a(1, 29));
            dayWheel.setCurrentItem(Math.min(dayWheel.getCurrentItem(), 28));
          } else {
            dayWheel.setAdapter(new a(1, 28));
            dayWheel.setCurrentItem(Math.min(dayWheel.getCurrentItem(), 27));
          }
        }
      }
    };

    yearWheel.a(yearListener);
    monthWheel.a(monthListener);
    // 15 times the display density: density 2.0 gives 30, and the cast truncates, so density 2.75
    // gives 41 rather than 41.25.
    int textSize = (int) (context.getResources().getDisplayMetrics().density * 15F);

    dayWheel.a = textSize;
    hourWheel.a = textSize;
    monthWheel.a = textSize;
    yearWheel.a = textSize;

    TextView confirmView = (TextView) view.findViewById(R.id.confirm);
    TextView cancelView = (TextView) view.findViewById(R.id.cancel);
    confirmView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        DecimalFormat format = new DecimalFormat("00");
        // The first + adds two ints, so index 24 + 2000 gives 2024 before string joining starts.
        // DecimalFormat("00") pads to two digits, so month index 2 gives "03" and hour 7 gives
        // "07", for example "2024-03-05 07:00". Minutes are always written as 00.
        String selectTime = yearWheel.getCurrentItem() + minYear + "-"
            + format.format(monthWheel.getCurrentItem() + 1)
            + "-" + format.format(dayWheel.getCurrentItem() + 1)
            + " " + format.format(hourWheel.getCurrentItem()) + ":00";
        dateSelectListener.onDateSelected(selectTime);
        // The listener gets the string before the dialog is dismissed.
        dialog.dismiss();
      }
    });
    cancelView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    // The inflated view becomes the dialog's content only after every wheel and button on it has
    // been set up.
    dialog.setContentView(view);
    dialog.show();
  }

  public void showDatePicker(Calendar currentDate) {
    final Calendar c;
    if (currentDate == null) {
      c = Calendar.getInstance();
    } else {
      c = currentDate;
    }
    int year = c.get(Calendar.YEAR);
    int month = c.get(Calendar.MONTH);
    int day = c.get(Calendar.DAY_OF_MONTH);
    int hour = c.get(Calendar.HOUR_OF_DAY);
    int minute = c.get(Calendar.MINUTE);
    String[] longMonths = {"1", "3", "5", "7", "8", "10", "12"};
    String[] shortMonths = {"4", "6", "9", "11"};
    final List longList = Arrays.asList(longMonths);
    final List shortList = Arrays.asList(shortMonths);

    dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    final LayoutInflater inflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View view = inflater.inflate(R.layout.time_layout, null);
    final WheelView yearWheel = (WheelView) view.findViewById(R.id.year);
    // The bounds are defaultMinYear and the year of the passed date, and the starting index is
    // year - 1980, e.g. 2024 gives 44.
    a yearAdapter = new a(defaultMinYear, year);
    yearWheel.setAdapter(yearAdapter);// 设置"年"的显示数据
    yearWheel.setCyclic(true);// 可循环滚动
    yearWheel.setLabel("年");// 添加文字
    yearWheel.setCurrentItem(year - defaultMinYear);// 初始化时显示的数据

    final WheelView monthWheel = (WheelView) view.findViewById(R.id.month);
    a monthAdapter = new a(1, 12);
    monthWheel.setAdapter(monthAdapter);
    monthWheel.setCyclic(true);
    monthWheel.setLabel("月");
    monthWheel.setCurrentItem(month);

    final WheelView dayWheel = (WheelView) view.findViewById(R.id.day);
    dayWheel.setCyclic(true);
    if (longList.contains(String.valueOf(month + 1))) {
      dayWheel.setAdapter(new a(1, 31));
    } else if (shortList.contains(String.valueOf(month + 1))) {
      dayWheel.setAdapter(new a(1, 30));
    } else {
      if ((year % 4 == 0 && year % 100 != 0) || year % 400 == 0) {
        dayWheel.setAdapter(new a(1, 29));
      } else {
        dayWheel.setAdapter(new a(1, 28));
      }
    }
    dayWheel.setLabel("日");
    dayWheel.setCurrentItem(day - 1);

    final WheelView hourWheel = (WheelView) view.findViewById(R.id.hour);
    // The hour wheel is hidden, and its value is neither set nor read in this method.
    hourWheel.setVisibility(View.GONE);
    b yearListener = new b() {

      @Override
      public void a(WheelView wheel, int oldValue, int newValue) {
        // Same rule as in showDateTimePicker, but the year offset is defaultMinYear.
        int n_year = defaultMinYear + newValue;
        if (longList.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
          dayWheel.setAdapter(new a(1, 31));
        } else if (shortList.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
          dayWheel.setAdapter(new a(1, 30));
        } else {
          if ((n_year % 4 == 0 && n_year % 100 != 0) || n_year % 400 == 0) {
            dayWheel.setAdapter(new a(1, 29));
          } else {
            dayWheel.setAdapter(new a(1, 28));
          }
        }
      }
    };
    b monthListener = new b() {

      @Override
      public void a(WheelView wheel, int oldValue, int newValue) {
        int n_month = newValue + 1;
        if (longList.contains(String.valueOf(n_month))) {
          dayWheel.setAdapter(new a(1, 31));
        } else if (shortList.contains(String.valueOf(n_month))) {
          dayWheel.setAdapter(new a(1, 30));
          dayWheel.setCurrentItem(Math.min(dayWheel.getCurrentItem(), 29));
        } else {
          if (((yearWheel.getCurrentItem() + defaultMinYear) % 4 == 0 && (yearWheel
              .getCurrentItem() + defaultMinYear) % 100 != 0) || (yearWheel.getCurrentItem()
              + defaultMinYear) % 400 == 0) {
            dayWheel.setAdapter(new a(1, 29));
            dayWheel.setCurrentItem(Math.min(dayWheel.getCurrentItem(), 28));
          } else {
            dayWheel.setAdapter(new a(1, 28));
            dayWheel.setCurrentItem(Math.min(dayWheel.getCurrentItem(), 27));
          }
        }
      }
    };

    yearWheel.a(yearListener);
    monthWheel.a(monthListener);
    int textSize = (int) (context.getResources().getDisplayMetrics().density * 15F);

    // The hidden hour wheel is left out of this text size setting.
    dayWheel.a = textSize;
    monthWheel.a = textSize;
    yearWheel.a = textSize;

    TextView confirmView = (TextView) view.findViewById(R.id.confirm);
    TextView cancelView = (TextView) view.findViewById(R.id.cancel);
    confirmView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        DecimalFormat format = new DecimalFormat("00");
        // Year index plus 1980, then the month and day padded to two digits, e.g. index 44, month
        // index 2 and day index 4 give "2024-03-05".
        String selectTime = yearWheel.getCurrentItem() + defaultMinYear + "-" + format.format(monthWheel.getCurrentItem() + 1) + "-" + format.format(
            dayWheel.getCurrentItem() + 1);
        dateSelectListener.onDateSelected(selectTime);
        dialog.dismiss();
      }
    });
    cancelView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });
    dialog.setContentView(view);
    dialog.show();
  }
}
