/*
 * Drives the driver's order screens under Robolectric against a stub server started per test.
 * setUp fixes a simulated GPS position and registers and signs in an owner and a driver, keeping
 * their tokens for direct server calls. taken builds each waybill up to the taken status through a
 * chain of owner and driver calls, and reported moves it through later stages. The tests then open
 * the app as the driver, go from home to the order list and act on rows, details, the batch
 * screen, receipts and ratings. They check results in the server's Store or in its replies.
 * waitFor idles the main looper so that request replies arrive, and treats a runtime exception as
 * not ready yet.
 */
package com.allelor;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allelor.Model.Waybill;
import com.allelor.service.AlarmReceiver;
import com.allelor.service.SubmitAddressService;
import com.allelor.widget.tagcloud.TagCloudView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The driver's order jobs, from the program's start through MainActivity -> MenuActivity ("dd"). */
@RunWith(RobolectricTestRunner.class)
public class DriverOrderTest {
    private static final String OWNER = "13920000001", DRIVER = "13920000002", PWD = "secret6";
    private Backend backend;
    private Application app;
    /**
     * Tokens returned by sign-in, used to act as the owner or the driver directly against the
     * server.
     */
    private String ownerToken, driverToken;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The simulated fix; its longitude 116.4108 comes back from the server with six decimals
        // as "116.410800".
        here.setLatitude(39.9139);
        here.setLongitude(116.4108);
        // Stamped with the current time, so the fix is as recent as the moment setUp runs.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        ownerToken = signIn(OWNER, "1");
        driverToken = signIn(DRIVER, "2");
    }

    @After
    public void tearDown() {
        backend.server.stop();
    }

    private String signIn(String mobile, String type) throws Exception {
        backend.register(mobile, PWD, type);
        return new JSONObject(backend.call("POST", "/sign_in", null, "mobile", mobile, "password", PWD)).getString("token");
    }

    /** A waybill the driver has taken (35101): owner publishes, driver grabs, owner chooses, driver and owner confirm. */
    private int taken() throws Exception {
        backend.call("POST", "/waybills", ownerToken, "product_type_id", "1", "province", "北京市", "city", "北京市",
                "county", "东城区", "street", "王府井大街", "to_province", "上海市", "to_city", "上海市", "to_county", "黄浦区",
                "to_street", "南京东路", "to_name", "王五", "to_mobile", "13920000009", "weight", "2", "price_type", "1",
                "original_price", "800");
        // The newest waybill is the highest key, since each publish takes a higher id.
        int id = Collections.max(backend.server.store.waybills.keySet());
        backend.call("POST", "/reserve_order/" + id, driverToken);
        // The driver's reserve is the only one, so the first entry of the owner's list is it.
        int reserve = new JSONObject(backend.call("GET", "/waybills/" + id + "/reserves", ownerToken))
                .getJSONArray("reserves").getJSONObject(0).getInt("id");
        backend.call("POST", "/owners/" + id + "/select_reserve", ownerToken, "reserve_id", "" + reserve);
        // The driver confirms first and then the owner, both with status "2", which leaves the
        // waybill taken.
        backend.call("POST", "/drivers/" + id + "/confirm_owner", driverToken, "status", "2");
        backend.call("POST", "/owners/" + id + "/confirm_driver", ownerToken, "status", "2");
        return id;
    }

    /** The driver reports stages 1..last of a taken waybill through the server. */
    private void reported(int id, int last) throws Exception {
        // Each stage is sent in turn from 1, always with the same coordinates; a later stage is
        // reported only after the earlier ones.
        for (int stage = 1; stage <= last; stage++)
            backend.call("POST", "/plans/" + id + "/update_status", driverToken, "status", "" + stage, "x", "116.4", "y", "39.9");
    }

    private int status(int id) {
        return backend.server.store.waybills.get(id).status;
    }

    /** The program's start as the driver, then the home screen's 订单 (main_dd): MenuActivity with the order list. */
    private Activity orders() throws Exception {
        Activity home = Screens.startSignedIn(app, backend, DRIVER, PWD, "2");
        Activity menu = Screens.open(click(home, R.id.main_dd));
        // The order list counts as loaded once it has an adapter.
        waitFor(() -> list(menu).getAdapter() != null);
        return menu;
    }

    private ListView list(Activity a) {
        return a.findViewById(R.id.dingdan_listview);
    }

    private int id(ListView list, int row) {
        // The list's items are Waybill models, so ids are read from the data rather than from row
        // text.
        return ((Waybill) list.getItemAtPosition(row)).getId();
    }

    private Intent openRow(ListView list, int row) throws Exception {
        // Clicks the laid-out child view at that position, so only rows already on screen can be
        // opened.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        return Screens.nextStarted(app, 3000);
    }

    private Intent click(Activity a, int id) throws Exception {
        return click(a.findViewById(id));
    }

    private Intent click(View v) throws Exception {
        v.performClick();
        return Screens.nextStarted(app, 3000);
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest ToastDialog. */
    private String shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null ? null : d.findViewById(R.id.toast_txt);
        // Gives "" rather than null, so shown().equals(...) is safe while no toast is up.
        return t == null ? "" : t.getText().toString();
    }

    private int art(View v) {
        // The resource id the view's background was created from, used to tell which stage image a
        // view shows.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Idles the main looper (Volley replies arrive meanwhile) until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            // Settles before each check, so replies queued on the main looper are handled before
            // the condition is read.
            Screens.settle(20);
            try {
                if (condition.call()) return;
            } catch (RuntimeException notYet) {
                // views or rows not there yet
            }
        }
        // Fails after 8 s without the condition holding.
        fail("condition not reached");
    }

    /** 批量反馈 on the order list, 已承接 (stage 0) in ScreenOrderDialog, confirm: BatchSubmitActivity. */
    private Activity batch(Activity menu) throws Exception {
        menu.findViewById(R.id.tv_batch_feedback).performClick();
        Dialog screen = ShadowDialog.getLatestDialog();
        // Filters the batch to the stage-0 orders, which all taken waybills are.
        screen.findViewById(R.id.rb_ycj).performClick();
        return Screens.open(click(screen.findViewById(R.id.tv_confirm)));
    }

    @Test
    public void orderListsShowNowAndHistoryRefreshAndLoadMore() throws Exception {
        // Three taken waybills; the oldest is cancelled by the owner, so it leaves the current
        // list and shows only in history.
        int cancelled = taken(), older = taken(), newer = taken();
        backend.call("POST", "/waybills/" + cancelled + "/cancel", ownerToken);
        // One row per page, so each scroll to the end loads exactly one more order.
        backend.server.store.pageSize = 1;
        Activity menu = orders();
        ListView list = list(menu);
        assertEquals(newer, id(list, 0));
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // First visible 0, one visible, one in total: the only row is the last one, so the idle
        // state that follows asks for the next page.
        scroll.onScroll(list, 0, 1, 1);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The next page appends older, newest first.
        waitFor(() -> list.getAdapter().getCount() == 2 && id(list, 1) == older);
        int latest = taken();
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(menu.findViewById(R.id.swipeLayout))).onRefresh();
        // The refresh starts again from page one, so under a page size of one only latest remains.
        waitFor(() -> list.getAdapter().getCount() == 1 && id(list, 0) == latest);
        menu.findViewById(R.id.history_dingdan).performClick();
        // The history tab shows the cancelled waybill first.
        waitFor(() -> id(list, 0) == cancelled);
    }

    @Test
    public void orderDetailsHandTheReportedStageBackToTheRow() throws Exception {
        int id = taken();
        Activity menu = orders();
        Intent toDetails = openRow(list(menu), 0);
        Activity details = Screens.open(toDetails);
        assertEquals("" + id, text(details, R.id.tv_order_id));
        assertEquals("已承接", text(details, R.id.tv_status));
        // The receipt upload stays hidden at the taken stage.
        assertEquals(View.GONE, details.findViewById(R.id.tv_upload_receipt).getVisibility());
        Intent toCase = click(details, R.id.tv_report_case);
        assertEquals("" + id, toCase.getStringExtra("plan_id"));
        Activity stages = Screens.open(toCase);
        stages.findViewById(R.id.state_cj).performClick();
        waitFor(() -> shown().equals("上报货况成功"));
        stages.findViewById(R.id.back).performClick();
        // Hands the stage screen's result back to details, which relabels the status and fills the
        // loading time.
        shadowOf(details).receiveResult(toCase, Activity.RESULT_OK, shadowOf(stages).getResultIntent());
        assertEquals("到达发货点", text(details, R.id.tv_status));
        assertFalse(text(details, R.id.tv_loading_time).isEmpty());
        details.findViewById(R.id.back).performClick();
        shadowOf(menu).receiveResult(toDetails, Activity.RESULT_OK, shadowOf(details).getResultIntent());
        // Returning from details updates the row in place to 36002, the status after stage 1, with
        // the matching state image.
        assertEquals(36002, ((Waybill) list(menu).getItemAtPosition(0)).getStatus());
        assertEquals(R.mipmap.state_yuns, art(list(menu).getChildAt(0).findViewById(R.id.iv2_order_stat)));
    }

    @Test
    public void reportEachStageWithPositionAndRemark() throws Exception {
        int id = taken();
        Activity menu = orders();
        Activity details = Screens.open(openRow(list(menu), 0));
        Activity stages = Screens.open(click(details, R.id.tv_report_case));
        // Clicking the arrival stage first is ignored: after a pause the status is still 35101, so
        // no stage is skipped.
        stages.findViewById(R.id.state_wc).performClick();
        Screens.settle(300);
        assertEquals(35101, status(id));
        stages.findViewById(R.id.state_cj).performClick();
        waitFor(() -> art(stages.findViewById(R.id.state_cj)) == R.mipmap.state_cj_pre);
        stages.findViewById(R.id.state_ys).performClick();
        waitFor(() -> art(stages.findViewById(R.id.state_ys)) == R.mipmap.state_ys_pre);
        ((EditText) stages.findViewById(R.id.abnormal)).setText("外包装破损");
        stages.findViewById(R.id.state_wc).performClick();
        // After the three stages in order the waybill is at 36102.
        waitFor(() -> status(id) == 36102 && art(stages.findViewById(R.id.state_wc)) == R.mipmap.state_wc_pre);
        JSONObject waybill = new JSONObject(backend.call("GET", "/waybills/" + id, ownerToken));
        // The third tracking is the arrival report, the one that carries the remark.
        JSONObject last = waybill.getJSONArray("trackings").getJSONObject(2);
        assertEquals("116.410800", last.getString("x"));
        // The remark is the stage name, a full-width colon, then the text typed; typed text marks
        // the report as abnormal (1).
        assertEquals("到达收货点：外包装破损", last.getString("remark"));
        assertEquals(1, last.getInt("abnormal"));
        assertTrue(waybill.getJSONObject("waybill").getInt("arrival_at") > 0);
    }

    @Test
    public void batchReportMovesAllSelectedOrdersToTheNextStage() throws Exception {
        int first = taken(), second = taken();
        Activity batch = batch(orders());
        ListView rows = batch.findViewById(R.id.listView);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // The submit button names the stage the selected orders will move to.
        assertEquals("到达发货点", text(batch, R.id.btn_batch));
        batch.findViewById(R.id.btn_check_all).performClick();
        batch.findViewById(R.id.btn_batch).performClick();
        // The toast gives the count sent, 2 here.
        waitFor(() -> shown().equals("成功反馈2单"));
        assertEquals(36002, status(first));
        assertEquals(36002, status(second));
    }

    @Test
    public void batchFilterRelabelsOnConfirmAndKeepsItsStageOnCancel() throws Exception {
        taken();
        int atPickup = taken();
        // One waybill is moved to stage 1 so the filter has a stage to tell it apart.
        reported(atPickup, 1);
        Activity batch = batch(orders());
        ListView rows = batch.findViewById(R.id.listView);
        batch.findViewById(R.id.tv_batch_feedback).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.rb_ddfhd).performClick();
        filter.findViewById(R.id.tv_confirm).performClick();
        // The filter leaves only the waybill at stage 1, and the button now names the next stage.
        waitFor(() -> rows.getAdapter().getCount() == 1 && id(rows, 0) == atPickup);
        assertEquals("离开发货点", text(batch, R.id.btn_batch));
        batch.findViewById(R.id.tv_batch_feedback).performClick();
        // Cancelling the filter dialog keeps its earlier choice, so submitting moves atPickup on
        // to 36101.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        batch.findViewById(R.id.btn_check_all).performClick();
        batch.findViewById(R.id.btn_batch).performClick();
        waitFor(() -> shown().equals("成功反馈1单"));
        assertEquals(36101, status(atPickup));
    }

    @Test
    public void batchSubmitWithNothingSelectedIsRefused() throws Exception {
        int id = taken();
        Activity batch = batch(orders());
        waitFor(() -> ((ListView) batch.findViewById(R.id.listView)).getAdapter().getCount() == 1);
        batch.findViewById(R.id.btn_batch).performClick();
        // Nothing ticked: refused with a toast before any request, so the status stays 35101.
        assertEquals("请选择需要反馈的订单", shown());
        assertEquals(35101, status(id));
    }

    @Test
    public void batchInvertSubmitsTheRowsItTicks() throws Exception {
        int first = taken(), second = taken();
        Activity batch = batch(orders());
        ListView rows = batch.findViewById(R.id.listView);
        waitFor(() -> rows.getChildCount() == 2);
        // Ticks row 0, which holds second (the newer waybill); the invert button then unticks it
        // and ticks row 1, which holds first.
        rows.getChildAt(0).findViewById(R.id.cb_waybill).performClick();
        batch.findViewById(R.id.btn_deleAll).performClick();
        batch.findViewById(R.id.btn_batch).performClick();
        waitFor(() -> shown().equals("成功反馈1单"));
        assertEquals(35101, status(second));
        // Only first moves to 36002, so the submit used the inverted ticks.
        assertEquals(36002, status(first));
    }

    @Test
    public void uploadReceiptThenTheDriverAndOwnerListIt() throws Exception {
        int id = taken();
        // Three stages reported, so the receipt upload is offered.
        reported(id, 3);
        Activity details = Screens.open(openRow(list(orders()), 0));
        Activity upload = Screens.open(click(details, R.id.tv_upload_receipt));
        Intent toPicker = click(upload, R.id.order_tianj);
        Activity picker = Screens.open(toPicker);
        Intent gallery = click(picker, R.id.menu_selectPhoto);
        Uri photo = Uri.parse("content://media/external/images/media/6");
        // A 40 by 30 PNG served under a media URI, so the app can read the picked photo.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(photo, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(photo));
        // Results go back in order: gallery to picker, then picker to the upload screen.
        shadowOf(upload).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.photo).getVisibility());
        upload.findViewById(R.id.upload).performClick();
        waitFor(() -> shown().equals("回单上传成功"));
        // The owner's receipt list now holds the one upload.
        assertEquals(1, new JSONObject(backend.call("GET", "/waybills/" + id + "/receipts", ownerToken))
                .getJSONArray("receipts").length());
        Activity receipts = Screens.open(click(details, R.id.tv_check_receipt));
        waitFor(() -> ((GridView) receipts.findViewById(R.id.gridView)).getAdapter().getCount() == 1);
    }

    @Test
    public void rateTheOwnerOfAFinishedOrder() throws Exception {
        int id = taken();
        reported(id, 3);
        // The owner confirms receipt, which moves the order into the driver's history.
        backend.call("POST", "/waybills/" + id + "/confirm_receive", ownerToken);
        Activity menu = orders();
        menu.findViewById(R.id.history_dingdan).performClick();
        waitFor(() -> id(list(menu), 0) == id);
        Activity details = Screens.open(openRow(list(menu), 0));
        Activity assess = Screens.open(click(details, R.id.tv_assess_owner));
        TagCloudView tags = assess.findViewById(R.id.positionsTag);
        // Four tags show once they have loaded from the server.
        waitFor(() -> tags.getChildCount() == 4);
        ((ViewGroup) assess.findViewById(R.id.ratingBar)).getChildAt(2).performClick();
        // Choosing the third star (index 2) leaves three tags to pick from.
        waitFor(() -> tags.getChildCount() == 3);
        tags.getChildAt(2).performClick();
        ((EditText) assess.findViewById(R.id.et_beizhu)).setText("结算慢了两天");
        assess.findViewById(R.id.btn_publish).performClick();
        waitFor(() -> shown().equals("评价成功"));
        // The owner's ratings hold 3.0 from the third star; the reason code and remark are stored
        // on the waybill as the form sent them.
        assertEquals(Collections.singletonList(3.0), backend.server.store.userByMobile(OWNER).ratings);
        assertEquals("33", backend.server.store.waybills.get(id).ownerReasons);
        assertEquals("结算慢了两天", backend.server.store.waybills.get(id).ownerRemark);
    }

    @Test
    public void locationUploadAtLoginSchedulesTheNextOne() throws Exception {
        // Name and plate are set before login, ahead of the location upload.
        backend.call("POST", "/users/update", driverToken, "name", "张三", "license_plate", "京A12345");
        Screens.startSignedIn(app, backend, DRIVER, PWD, "2");
        // Login starts the upload service by action; it is created and run by hand here.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.allelor.service.SubmitAddressService", start.getAction());
        Robolectric.buildService(SubmitAddressService.class, start).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // The server holds the simulated longitude and its city.
        assertEquals("116.410800", backend.server.store.userByMobile(DRIVER).lastX);
        assertEquals("北京市", backend.server.store.userByMobile(DRIVER).lastCity);
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        // The next upload is set about 300 000 ms (5 min) ahead, give or take 5000 ms.
        assertEquals(300_000, next.triggerAtTime - SystemClock.elapsedRealtime(), 5000);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        // Firing the alarm goes through AlarmReceiver and starts the upload service again.
        alarms.fireAlarm(next);
        Screens.settle(100);
        assertEquals(SubmitAddressService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
