/*
 * Drives guest mode end to end under Robolectric against a local stub backend, which each test
 * creates, points the app at, and stops afterwards. Every test reaches the guest home the same
 * way, through HelloActivity, the login screen and its tv_tourist link. After that, next follows
 * the started intents one at a time, asserting each target class before opening it. Waybills are
 * published over the backend's own HTTP endpoints by a signed-in owner, so the list and details
 * screens read real server replies. The tests wait for those replies by polling with until instead
 * of sleeping a fixed time, and actions that need an account are expected to end in the login
 * prompt that confirmLogin checks.
 */
package com.allelor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.allelor.ui.HelloActivity;
import com.allelor.ui.LoginActivity;
import com.allelor.ui.tourist.TouristDetailsActivity;
import com.allelor.ui.tourist.TouristMainActivity;
import com.allelor.ui.tourist.TouristMenuActivity;
import com.allelor.widget.MakePhoneDialog;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Guest mode: from the login screen's tv_tourist, browse what owners published without an account. */
@RunWith(RobolectricTestRunner.class)
public class GuestTest {
    /**
     * One server per test, created in setUp and stopped in tearDown, so waybills never carry over
     * between tests.
     */
    private Backend backend;
    private Application app;
    /**
     * Owner sign-in token. It starts null in every test because JUnit builds a new instance per
     * test method, and publish fills it on first use.
     */
    private String owner;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
        // Done before any activity is built, so every screen started later in the test uses this
        // backend's URL.
        Screens.pointAt(app, backend.url());
    }

    @After
    public void tearDown() {
        // Stopping the server frees it so the next test's fresh Backend starts from an empty
        // store.
        backend.server.stop();
    }

    /** An owner publishes a waybill through the server's own endpoints; returns its id. */
    private int publish(String from, String priceType, String releaseType) throws Exception {
        // Only the first publish in a test registers and signs in the fixed owner account; later
        // calls reuse the cached token.
        if (owner == null) {
            backend.register("13960000001", "owner1", "1");
            String reply = backend.call("POST", "/sign_in", null, "mobile", "13960000001", "password", "owner1");
            // The token is the "token" field of the sign_in JSON reply and is sent with every
            // owner call that follows.
            owner = JsonParser.parseString(reply).getAsJsonObject().get("token").getAsString();
        }
        // Every waybill is identical apart from the origin city, price_type and release_type, so
        // each test varies only what it checks.
        backend.call("POST", "/waybills", owner, "product_type_id", "1", "province", "浙江省", "city", from,
                "county", "西湖区", "to_province", "上海市", "to_city", "上海市", "to_county", "浦东新区",
                "weight", "2000", "price_type", priceType, "original_price", "800", "release_type", releaseType);
        // Takes the highest key in the store's waybill map as the new id, which relies on ids
        // growing with each publish; with keys 1 and 2 present it returns 2.
        return backend.server.store.waybills.keySet().stream().max(Integer::compare).get();
    }

    /**
     * Polls the condition with short settles of about 50 ms until it holds or the time runs out.
     * It returns quietly on timeout, so callers assert afterwards.
     */
    private void until(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) Screens.settle(50);
    }

    /**
     * Waits up to 8 s for the next started intent and checks that it targets the expected class
     * before Screens.open turns it into a running activity.
     */
    private <T extends Activity> T next(Class<T> expected) throws Exception {
        Intent intent = Screens.nextStarted(app, 8000);
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Screens.open(intent);
    }

    /** The program's start without an account: HelloActivity, the login screen, its guest link. */
    private TouristMainActivity guestHome() throws Exception {
        // setup() takes HelloActivity through create, start and resume; the login screen it then
        // starts is the intent that next picks up.
        Robolectric.buildActivity(HelloActivity.class).setup();
        next(LoginActivity.class).findViewById(R.id.tv_tourist).performClick();
        return next(TouristMainActivity.class);
    }

    private ListView cargoList() throws Exception {
        // The main_hy tile on the guest home opens the cargo list screen.
        guestHome().findViewById(R.id.main_hy).performClick();
        ListView list = next(TouristMenuActivity.class).findViewById(R.id.huoyuan_listview);
        // The loading dialog is captured before waiting because a later dialog, such as the
        // empty-list toast, would become the latest one.
        Dialog loading = ShadowDialog.getLatestDialog();
        // Waits up to 5 s for the loading dialog to close, so the list's adapter reflects the
        // server's reply when it is returned.
        until(() -> !loading.isShowing(), 5000);
        return list;
    }

    /**
     * Casts the found view to TextView, so the id must belong to a TextView inside root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Asserts that the latest dialog is still showing before reading its text, so a dialog that
     * has already been dismissed fails the test.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Confirms the login prompt showing and checks that it leads to the login screen. */
    private void confirmLogin(String prompt) throws Exception {
        // Confirming the prompt must start LoginActivity within 1 s.
        assertEquals(prompt, dialogText(R.id.text));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Intent login = Screens.nextStarted(app, 1000);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void guestHomeShowsBannerAndDialsServicePhone() throws Exception {
        TouristMainActivity home = guestHome();
        // The banner ViewPager is the first child of indicate_view, and its adapter has three
        // pages.
        assertEquals(3, ((ViewPager) ((ViewGroup) home.findViewById(R.id.indicate_view)).getChildAt(0))
                .getAdapter().getCount());
        // Gives the service-phone reply time to arrive before the tile's dialog reads the number.
        Screens.settle(1500); // GET ways/telephone
        home.findViewById(R.id.main_kf).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MakePhoneDialog);
        assertEquals("400-800-1234", dialogText(R.id.phone_number));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Read straight from the shadow application, so the dial intent must already be queued
        // when the confirm click returns.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());
    }

    @Test
    public void ordersAndMeTilesAskToLogIn() throws Exception {
        TouristMainActivity home = guestHome();
        // Cancelling the orders tile's prompt stays on the guest home. The "me" tile's prompt is
        // then confirmed, and the home screen must finish.
        home.findViewById(R.id.main_dd).performClick();
        assertEquals("查看更多内容请先登录账号", dialogText(R.id.text));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        home.findViewById(R.id.main_wd).performClick();
        confirmLogin("查看更多内容请先登录账号");
        assertTrue(home.isFinishing());
    }

    @Test
    public void cargoListShowsPublishedWaybillsAndRefreshes() throws Exception {
        // price_type "1" and release_type "1" make a fixed-price waybill released to everyone, the
        // kind guests are shown.
        int id = publish("杭州市", "1", "1");
        ListView list = cargoList();
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(id + "", text(row, R.id.order_id));
        // The origin line is province, city and county joined with no separators, as published.
        assertEquals("浙江省杭州市西湖区", text(row, R.id.tv_source_origin));
        assertEquals("上海市上海市浦东新区", text(row, R.id.tv_source_finsh));
        // Checks only the prefix: original_price "800" is shown with two decimals, followed by
        // more text.
        assertTrue(text(row, R.id.huowu_yunfei).startsWith("价格:800.00元"));
        // Published after the list has loaded, so it can appear only through a pull-to-refresh.
        publish("宁波市", "1", "1");
        SwipeRefreshLayout swipe = list.getRootView().findViewById(R.id.swipeLayout);
        pullDown(swipe);
        // Polls for up to 5 s until the refreshed reply brings the adapter to two rows.
        until(() -> list.getAdapter().getCount() == 2, 5000);
        assertFalse(swipe.isRefreshing());
        // The waybill published second, from Ningbo, sits in row 0.
        assertEquals("浙江省宁波市西湖区", text(list.getAdapter().getView(0, null, list), R.id.tv_source_origin));
    }

    @Test
    public void emptyCargoListSaysNoCargo() throws Exception {
        // Nothing is published here, so the server's list is empty.
        ListView list = cargoList();
        assertEquals("暂无货源", dialogText(R.id.toast_txt));
        // When the reply is empty, the screen shows the toast and never sets an adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void cargoDetailsLoadByIdAndBiddingAsksToLogIn() throws Exception {
        // price_type "2" is the bidding case, so the details must show the bidding label and hide
        // the price.
        int id = publish("杭州市", "2", "1");
        ListView list = cargoList();
        // Clicks row 0 with id 0, using a freshly inflated row view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TouristDetailsActivity details = next(TouristDetailsActivity.class);
        // The details screen opens before its reply arrives, so the test polls until the id from
        // the server is shown.
        until(() -> text(details.getWindow().getDecorView(), R.id.tv_order_id).equals(id + ""), 5000);
        View screen = details.getWindow().getDecorView();
        assertEquals(id + "", text(screen, R.id.tv_order_id));
        assertEquals("浙江省杭州市西湖区", text(screen, R.id.tv_source_origin));
        // The published weight of 2000 appears as 2.00 with the tonne unit, which is 2000 divided
        // by 1000.
        assertEquals("2.00吨", text(screen, R.id.tv_weight));
        assertEquals("竞价", text(screen, R.id.tv_qiangdan));
        assertEquals(View.GONE, screen.findViewById(R.id.tv_price).getVisibility());
        screen.findViewById(R.id.tv_qiangdan).performClick();
        confirmLogin("竞价请先登录账号");
        assertTrue(details.isFinishing());
    }

    /** Guests see only open cargo released to everyone: not cancelled waybills nor those for related drivers. */
    @Test
    public void cargoListHidesCancelledAndRelatedOnlyWaybills() throws Exception {
        // Three waybills: one open, one with release_type "2", and one that is cancelled before
        // the list loads. Only the first may be listed.
        int open = publish("杭州市", "1", "1");
        publish("宁波市", "1", "2");
        int cancelled = publish("温州市", "1", "1");
        // Cancelling goes through the owner's own endpoint with the owner token, just as the app
        // would.
        backend.call("POST", "/waybills/" + cancelled + "/cancel", owner);
        ListView list = cargoList();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(open + "", text(list.getAdapter().getView(0, null, list), R.id.order_id));
    }

    /** A user's pull on the list: a drag down the swipe layout, then the end of its spinner's animation. */
    private void pullDown(View swipe) throws Exception {
        // Every event uses t as both its down time and event time.
        long t = SystemClock.uptimeMillis();
        // Presses at y 20, then moves in ten 60 px steps to y 600 and releases there, which is a
        // drag of 580 px down.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 60; y <= 600; y += 60) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        // Runs the main looper forward one second so posted callbacks and animation frames from
        // the gesture are processed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric plays view animations without drawing, so the spinner is not told its animation ended.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // Called on every child of the swipe layout, which includes its spinner view.
        for (int i = 0; i < ((ViewGroup) swipe).getChildCount(); i++) end.invoke(((ViewGroup) swipe).getChildAt(i));
    }
}
