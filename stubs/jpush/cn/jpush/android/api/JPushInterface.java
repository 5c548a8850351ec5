// Stand-in for the JPush SDK's JPushInterface: a local push service that reaches no server. It keeps
// the state it is given (stopped, alias, push days and hours) in the SharedPreferences "jpush"
// (keys stopped, alias, push_days, push_start, push_end) and answers setAlias on the main thread
// with code 0.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

public class JPushInterface {

    private static boolean debug;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("jpush", Context.MODE_PRIVATE);
    }

    private static void log(String msg) {
        if (debug) {
            Log.d("JPush", msg);
        }
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    public static void init(Context context) {
        log("init, stopped=" + isPushStopped(context));
    }

    public static boolean isPushStopped(Context context) {
        return prefs(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        prefs(context).edit().putBoolean("stopped", true).apply();
        log("stopPush");
    }

    public static void resumePush(Context context) {
        prefs(context).edit().putBoolean("stopped", false).apply();
        log("resumePush");
    }

    public static void setAlias(Context context, final String alias, final TagAliasCallback callback) {
        prefs(context).edit().putString("alias", alias).apply();
        log("setAlias " + alias);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // setAlias sets no tags, so none are reported.
                callback.gotResult(0, alias, null);
            }
        });
    }

    public static void setPushTime(Context context, Set<Integer> weekDays, int startHour, int endHour) {
        prefs(context).edit().putString("push_days", TextUtils.join(",", new TreeSet<Integer>(weekDays)))
                .putInt("push_start", startHour).putInt("push_end", endHour).apply();
        log("setPushTime " + weekDays + " " + startHour + "-" + endHour);
    }
}
