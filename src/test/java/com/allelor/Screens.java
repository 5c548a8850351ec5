package com.allelor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.allelor.ui.HelloActivity;
import com.allelor.util.PrefsUtil;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: drives the app's screens as a user's device would, against a server on this machine. */
public class Screens {
    /** The ServerAddress setting, as AlterServerActivity saves a typed address. */
    public static void pointAt(Context context, String serverUrl) {
        Map<String, Object> params = new HashMap<>();
        params.put("isAlter", "修改");
        params.put("server_url", serverUrl);
        params.put("service_type", "input");
        params.put("service_input", "dev");
        PrefsUtil.saveParams(context, "ServerAddress", params);
    }

    /** Idles the main looper until an activity is started (Volley replies and timers arrive meanwhile). */
    public static Intent nextStarted(Application app, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            // the system's permission prompt, which Robolectric records as a started activity, is not a screen
            if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) return next;
            if (next != null) continue;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Idles the main looper for a while, for replies that start no activity. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The account as a signed-in user's device holds it ("Owner" or "Driver"). */
    public static void saveAccount(Context context, String mobile, String password, String userType) {
        Map<String, Object> user = new HashMap<>();
        user.put("user_name", mobile);
        user.put("user_pwd", password);
        user.put("user_type", userType);
        PrefsUtil.putAll(context, "user", user);
    }

    /**
     * The program's start with a saved account: registers it on the backend ("1" owner, "2" driver), saves it as
     * a signed-in user's device holds it, and lets HelloActivity sign it in; returns the home screen it opens.
     */
    public static Activity startSignedIn(Application app, Backend backend, String mobile, String password,
                                         String userType) throws Exception {
        backend.register(mobile, password, userType);
        pointAt(app, backend.url());
        saveAccount(app, mobile, password, userType.equals("1") ? "Owner" : "Driver");
        Robolectric.buildActivity(HelloActivity.class).setup();
        Intent home = nextStarted(app, 15000);
        if (home == null) throw new AssertionError("HelloActivity opened no screen");
        return open(home);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
