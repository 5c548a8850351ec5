/*
 * Robolectric tests that drive the owner's side of the app end to end. Each test starts signed in
 * on the owner's home screen, prepares server state through Backend calls or direct edits of
 * backend.server.store, then clicks views and checks both screen text and the stored records.
 * Started screens do not run by themselves: started takes the next started intent, Screens.open
 * builds it into a live activity, and results travel back only through explicit receiveResult
 * calls. Replies that arrive later are awaited with until, which idles the main looper. Every test
 * gets a new Backend and the same simulated device position.
 */
package com.allelor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.allelor.Model.Waybill;
import com.allelor.adapter.owner.HistotyOrderAdapter;
import com.allelor.adapter.owner.OwnerDingdanAdapter;
import com.allelor.application.MyApplication;
import com.allelor.ui.CheckProvinceActivity;
import com.allelor.ui.MeActivity;
import com.allelor.ui.MessageActivity;
import com.allelor.ui.owner.CheckImgActivity;
import com.allelor.ui.owner.CheckReceiptActivity;
import com.allelor.ui.owner.OwnerAddressActivity;
import com.allelor.ui.owner.OwnerDingdanDetailsActivity;
import com.allelor.ui.owner.OwnerFahuoActivity;
import com.allelor.ui.owner.OwnerFujingActivity;
import com.allelor.ui.owner.OwnerHistoryOrderActivity;
import com.allelor.ui.owner.OwnerInputHintActivity;
import com.allelor.ui.owner.OwnerMenuActivity;
import com.allelor.ui.owner.OwnerProgressOrderActivity;
import com.allelor.ui.owner.OwnerUndefinedOrderActivity;
import com.allelor.ui.owner.ReserveActivity;
import com.allelor.ui.owner.ReserveDetailsActivity;
import com.allelor.ui.owner.SubordinateDingdan;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.google.gson.JsonParser;
import com.kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The owner's jobs, from the program's start, against the replacement server and AMap's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OwnerTest {
    /**
     * Created anew for each test. Tests read and change its server's store directly, for example
     * pageSize, staleSeconds, configs and waybills.
     */
    private Backend backend;
    private Application app;

    /**
     * Runs before each test, so the home screen always starts with a new backend, the location
     * permissions and a known position.
     */
    @Before
    public void setUp() {
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity starts, so the home and nearby-vehicle screens can read the
        // simulated position below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER); // the device's position: 王府井大街, Beijing
        here.setLatitude(39.9139);
        here.setLongitude(116.4108);
        here.setTime(System.currentTimeMillis());
        // The home screen reports this fix through MyApplication.longitude and latitude.
        // nearbyVehiclesAreMarkedAroundTheOwnersPosition checks it to six decimals, and the map
        // camera centres on it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    @After
    public void tearDown() {
        // Stops the server after each test, so the next test's Backend does not meet a server that
        // is still running.
        backend.server.stop();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void homeShowsFiguresAndUnreadBadgeAndOpensEachTile() throws Exception {
        Activity home = home("13930000001");
        // Waits for the home figures to load. At this point only the owner has registered, so the
        // member count reads one.
        until(() -> text(home, R.id.tv_description).startsWith("平台会员1人"));
        String driver = driver("13930000002");
        backend.call("POST", "/reserve_order/" + seed().id, driver, "pay_way", "0"); // a grab: a message to the owner
        // Opening messages and then returning with RESULT_CANCELED is what leads the home screen
        // to fetch the unread count again. The badge is then polled until it reads 1, for the
        // single grab message.
        click(home, R.id.userMessage);
        Intent messages = started(MessageActivity.class);
        shadowOf(home).receiveResult(messages, Activity.RESULT_CANCELED, null);
        until(() -> text(home, R.id.message_num).equals("1"));
        // Parallel arrays: tiles[i] must start screens[i], so the two orders have to match.
        int[] tiles = {R.id.main_ksfh, R.id.main_dd, R.id.main_my, R.id.main_fj, R.id.message_alert};
        Class<?>[] screens = {OwnerFahuoActivity.class, OwnerMenuActivity.class, MeActivity.class, OwnerFujingActivity.class,
                MessageActivity.class};
        // Each pass consumes one started intent, so the next click is checked against its own
        // screen and not against one left over.
        for (int i = 0; i < tiles.length; i++) {
            click(home, tiles[i]);
            started(screens[i]);
        }
    }

    @Test
    public void publishFromHomeSendsGeocodedWaybillThatDriversSee() throws Exception {
        click(home("13930000021"), R.id.main_ksfh);
        Activity form = Screens.open(started(OwnerFahuoActivity.class));
        fill(form);
        // The drop-down popup is read from the spinner's private mPopup field before the click.
        // Its rows are not part of the activity's view tree, so performItemClick has to go through
        // the popup itself.
        ListPopupWindow units = ReflectionHelpers.getField(form.findViewById(R.id.nice_spinner), "mPopup");
        click(form, R.id.nice_spinner);
        units.performItemClick(0); // 吨 (the shown 公斤 is left out of the drop-down)
        click(form, R.id.ll_fahuo);
        // prompt taps the dialog, which lets the form continue and start the order list checked
        // next.
        assertEquals("发布成功", prompt());
        Activity orders = Screens.open(started(OwnerMenuActivity.class));
        Store.Waybill w = last();
        // fill typed 2.5. With the tons unit chosen above, the stored weight becomes 2.5 × 1000 =
        // 2500. publishFromTheOrdersMenuRefreshesTheList picks no unit and keeps 2.5.
        assertEquals(2500, w.weight, 0);
        assertEquals("食品饮料", w.product_type_name);
        assertEquals("普通货车", w.vehicle_category_name);
        // The typed 900 is stored with two decimals.
        assertEquals("900.00", w.original_price);
        // Sender and receiver coordinates are joined as x/y then to_x/to_y, so a single assertion
        // checks all four. The sender's pair equals the simulated device position.
        assertEquals("116.4108/39.9139 121.48/31.238", w.x + "/" + w.y + " " + w.to_x + "/" + w.to_y);
        assertEquals("李四", w.to_name);
        until(() -> rows(orders) == 1);
        // The driver is registered only after publishing and asks for new waybills, so the reply
        // can only list waybills that already exist.
        String sources = backend.call("POST", "/drivers/sources", driver("13930000024"), "waybill_status", "waybill_new");
        // The closing comma pins the whole id, so waybill 1 does not match inside "id":12.
        assertTrue(sources.contains("\"id\":" + w.id + ","));
    }

    @Test
    public void publishFromTheOrdersMenuRefreshesTheList() throws Exception {
        Activity orders = orders(home("13930000121"));
        // No waybills exist yet, so the first tab's empty-list prompt appears and is dismissed
        // before the form is opened.
        assertEquals("暂无运单", prompt());
        click(orders, R.id.rbFaHuo);
        Intent formIntent = started(OwnerFahuoActivity.class);
        Activity form = Screens.open(formIntent);
        fill(form);
        click(form, R.id.ll_fahuo);
        assertEquals("发布成功", prompt());
        // The form's own result code and intent are handed back to the order list. The list shows
        // the new row only after this.
        shadowOf(orders).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        until(() -> rows(orders) == 1);
        // No unit was picked on this path, so the typed 2.5 is stored unchanged.
        assertEquals(2.5, last().weight, 0);
    }

    @Test
    public void publishNamesTheFirstMissingField() throws Exception {
        click(home("13930000031"), R.id.main_ksfh);
        Activity form = Screens.open(started(OwnerFahuoActivity.class));
        // Submits an empty form. The prompt names the sender information, the first field the form
        // checks.
        click(form, R.id.ll_fahuo);
        assertEquals("请选择发货信息", prompt());
    }

    @Test
    public void addressBookAddsACheckedAddressWithAnInputTipAndHandsItToTheForm() throws Exception {
        click(home("13930000041"), R.id.main_ksfh);
        Activity form = Screens.open(started(OwnerFahuoActivity.class));
        click(form, R.id.et_qidian_details);
        Intent bookIntent = started(OwnerAddressActivity.class);
        Activity book = Screens.open(bookIntent);
        click(book, R.id.tv_address);
        Intent regionIntent = started(CheckProvinceActivity.class);
        Activity region = Screens.open(regionIntent);
        // Province, city and district are tapped by their displayed text. Each tap is expected to
        // reload the list with the next level.
        for (String place : new String[] {"浙江省", "杭州市", "西湖区"}) tapRow(region.findViewById(R.id.listView), place);
        // The region screen's result intent comes back with RESULT_OK, and the book then shows the
        // three names joined.
        shadowOf(book).receiveResult(regionIntent, Activity.RESULT_OK, shadowOf(region).getResultIntent());
        assertEquals("浙江省杭州市西湖区", text(book, R.id.tv_address));
        click(book, R.id.tv_details_address);
        Intent hintIntent = started(OwnerInputHintActivity.class);
        Activity hint = Screens.open(hintIntent);
        type(hint, R.id.keyWord, "文三");
        ListView tips = hint.findViewById(R.id.listView);
        // Exactly one input tip must come back for the keyword before a row is tapped.
        until(() -> tips.getAdapter() != null && tips.getAdapter().getCount() == 1);
        tapRow(tips, 0);
        // The test delivers code 3, not the hint screen's own result code.
        shadowOf(book).receiveResult(hintIntent, 3, shadowOf(hint).getResultIntent());
        assertEquals("西湖区文三路", text(book, R.id.tv_details_address));
        type(book, R.id.et_name, "王五");
        // A ten-digit mobile must be refused with a prompt before anything is saved. The
        // eleven-digit one below passes.
        type(book, R.id.et_mobile, "1393000004");
        click(book, R.id.tv_save);
        assertEquals("手机号码不正确", prompt());
        type(book, R.id.et_mobile, "13930000042");
        click(book, R.id.tv_save);
        ListView saved = book.findViewById(R.id.listView);
        until(() -> saved.getAdapter() != null && saved.getAdapter().getCount() == 1);
        Store.Address a = backend.server.store.addresses.get(0);
        // Kind 0 marks a sender address. The street field already holds the district, so the
        // district name appears twice in the joined string.
        assertEquals("0 浙江省杭州市西湖区西湖区文三路 王五 13930000042",
                a.kind + " " + a.province + a.city + a.county + a.street + " " + a.name + " " + a.mobile);
        tapRow(saved, 0);
        // Code 3 again carries the chosen address from the book back to the form's start field.
        shadowOf(form).receiveResult(bookIntent, 3, shadowOf(book).getResultIntent());
        assertEquals("浙江省杭州市西湖区西湖区文三路", text(form, R.id.et_qidian_details));
    }

    @Test
    public void ordersOpenOnTheCallersTabLoadMoreCancelARowAndRepublishIt() throws Exception {
        Activity home = home("13930000051");
        // With two rows per page, the three seeded waybills need a first page of two and a second
        // page of one.
        backend.server.store.pageSize = 2;
        Store.Waybill first = seed();
        seed();
        Store.Waybill newest = seed();
        Activity orders = orders(home);
        until(() -> rows(orders) == 2);
        ListView list = orders.findViewById(R.id.dingdan_listview);
        AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
        // First visible row 0, two visible rows, two rows in total: the last visible row is the
        // last row. The idle state change that follows asks for the next page.
        scroll.onScroll(list, 0, 2, 2); // the list scrolled to its end and left at rest
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        until(() -> rows(orders) == 3);
        // The oldest waybill arrives on the second page at index 2, which shows that the list runs
        // newest first.
        assertEquals(first.id, ((Waybill) list.getAdapter().getItem(2)).getId());
        // Row 0 is therefore the newest waybill, the one whose status is checked after cancelling.
        list.getAdapter().getView(0, null, list).findViewById(R.id.cancel).performClick();
        assertEquals("确定取消订单", confirm());
        assertEquals("运单已取消", prompt());
        // No wait is needed here: the row is gone as soon as the prompt has been tapped.
        assertEquals(2, rows(orders));
        assertEquals(22500, newest.status);
        // the order screens go back to the list with the tab to show, as OwnerHistoryOrderActivity does
        Activity history = Screens.open(new Intent(app, OwnerMenuActivity.class).putExtra("type", "history"));
        until(() -> rows(history) == 1);
        ListView past = history.findViewById(R.id.dingdan_listview);
        // The republish button starts the form already filled from that waybill, so it is
        // submitted without fill.
        past.getAdapter().getView(0, null, past).findViewById(R.id.ly_again).performClick();
        Activity form = Screens.open(started(OwnerFahuoActivity.class));
        click(form, R.id.ll_fahuo);
        assertEquals("发布成功", prompt());
        Store.Waybill again = last();
        assertNotSame(newest, again);
        // Street, origin x and price are copied from the cancelled waybill into a new record,
        // which assertNotSame shows is a separate object.
        assertEquals(newest.to_street + newest.x + newest.original_price, again.to_street + again.x + again.original_price);
        // The history tab is polled until it holds two rows and uses OwnerDingdanAdapter again.
        until(() -> rows(history) == 2 && past.getAdapter() instanceof OwnerDingdanAdapter);
    }

    @Test
    public void pendingOrderListsTheGrabsChoosesOneAndConfirmsTheDriver() throws Exception {
        Activity home = home("13930000061");
        Store.Waybill w = seed();
        String driver = driver("13930000062");
        backend.call("POST", "/reserve_order/" + w.id, driver, "pay_way", "0");
        Activity pending = pending(home);
        // The pending screen shows the number of grabs. One driver grabbed, so it reads 1人.
        until(() -> text(pending, R.id.tv_qdrs).equals("1人"));
        click(pending, R.id.ry_ck);
        Activity grabs = Screens.open(started(ReserveActivity.class));
        ListView list = grabs.findViewById(R.id.listView);
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        // The row's name field shows the driver's mobile.
        assertEquals("13930000062", ((TextView) row.findViewById(R.id.driver_name)).getText().toString());
        row.findViewById(R.id.linearLayout).performClick();
        assertEquals("确定选定该司机承运？", confirm());
        assertEquals("已选择该司机，请等待司机确认", prompt());
        // After the choice is confirmed and the prompt is tapped, the grab list closes itself.
        assertTrue(grabs.isFinishing());
        backend.call("POST", "/drivers/" + w.id + "/confirm_owner", driver, "status", "2");
        // A fresh pending screen is opened, because the earlier one does not show the driver's
        // later confirmation.
        Activity chosen = pending(home);
        until(() -> chosen.findViewById(R.id.ly_daiqueren).getVisibility() == View.VISIBLE);
        click(chosen, R.id.ly_daiqueren);
        Activity card = Screens.open(started(ReserveDetailsActivity.class));
        until(() -> text(card, R.id.tv_driver_name).equals("13930000062"));
        click(card, R.id.ly_confirm);
        assertEquals("确定选择承运？", confirm());
        assertEquals("确认承运成功", prompt());
        // The status the store must hold once both sides have confirmed.
        assertEquals(35101, w.status);
        assertTrue(card.isFinishing());
    }

    @Test
    public void stalePendingOrderIsRepublishedCancellingTheOldOneAndCanBeCancelled() throws Exception {
        Activity home = home("13930000071");
        Store.Waybill old = seed();
        backend.server.store.staleSeconds = -1; // nobody grabbed it in time: the owner is asked to republish
        Activity pending = pending(home);
        // Because of the negative staleSeconds, the pending screen offers republishing instead of
        // its usual actions.
        until(() -> pending.findViewById(R.id.ly_anew).getVisibility() == View.VISIBLE);
        click(pending, R.id.ly_anew);
        Activity form = Screens.open(started(OwnerFahuoActivity.class));
        click(form, R.id.ll_fahuo);
        assertEquals("发布成功", prompt());
        // Publishing ends on the order list. That intent is consumed so later started checks are
        // not confused by it.
        started(OwnerMenuActivity.class);
        // Polled, because the old waybill is cancelled by a separate request that may still be in
        // flight.
        until(() -> old.status == 22500);
        Store.Waybill fresh = last();
        assertEquals(33401, fresh.status);
        // Republishing copies the old route and weight into the new waybill.
        assertEquals(old.to_street + old.x + old.weight, fresh.to_street + fresh.x + fresh.weight);
        Activity again = pending(home);
        until(() -> again.findViewById(R.id.ly_cancel).getVisibility() == View.VISIBLE);
        click(again, R.id.ly_cancel);
        assertEquals("确定取消运单？", confirm());
        assertEquals("运单已取消", prompt());
        assertEquals(22500, fresh.status);
        assertTrue(again.isFinishing());
    }

    @Test
    public void inTransitOrderShowsRouteAndStagesAndIsConfirmedReceivedIntoHistory() throws Exception {
        Activity home = home("13930000101");
        Store.Waybill w = seed();
        String driver = driver("13930000102");
        // Two stages: stage 1 reported at the sender's point, stage 2 at the second point in
        // carry's table.
        carry(w, driver, 2);
        // The receive dialog below asks for this pay password together with an SMS code.
        payPassword("13930000101", "666666");
        Activity orders = orders(home);
        // Switches to the ongoing tab before the single row is awaited.
        click(orders, R.id.ly_ongoing_order);
        until(() -> rows(orders) == 1);
        Intent detail = tapOrder(orders, OwnerProgressOrderActivity.class);
        Activity transit = Screens.open(detail);
        // The latest stage is shown with the address the app got for its coordinates.
        until(() -> text(transit, R.id.tv_ztz).equals("在途中(北京市朝阳区建国路)"));
        assertEquals("到达发货点(北京市北京市东城区王府井大街)", text(transit, R.id.tv_fhd));
        // Each reported stage adds one line that ends with a newline, so two stages give two
        // lines.
        assertEquals("到达发货点\n离开发货点\n", text(transit, R.id.tv_huokuang));
        // Seeded price 800, shown with two decimals and as unpaid.
        assertEquals("800.00元(未支付)", text(transit, R.id.tv_hwjg));
        List<String> marks = new ArrayList<>();
        for (Marker m : ((MapView) transit.findViewById(R.id.map)).getMap().getMapScreenMarkers()) marks.add(m.getTitle());
        // The list of titles is the failure message, so a missing marker shows what was present.
        assertTrue(marks.toString(), marks.contains("起点") && marks.contains("终点"));
        click(transit, R.id.posundan_sub);
        Dialog call = ShadowDialog.getLatestDialog();
        assertEquals("13930000102", ((TextView) call.findViewById(R.id.phone_number)).getText().toString());
        call.findViewById(R.id.confirm).performClick();
        // Confirming the call dialog starts a tel: intent for the driver's mobile.
        assertEquals("tel:13930000102", Screens.nextStarted(app, 1000).getDataString());
        click(transit, R.id.tv_qdsh);
        Dialog spot = ShadowDialog.getLatestDialog();
        spot.findViewById(R.id.tv_get_validation).performClick();
        assertTrue(prompt().startsWith("验证码已发送"));
        ((EditText) spot.findViewById(R.id.et_pay_pwd)).setText("666666");
        ((EditText) spot.findViewById(R.id.et_validation_code)).setText(backend.server.store.lastSms.get("13930000101"));
        spot.findViewById(R.id.btn_confirm).performClick();
        assertEquals("收货成功", prompt());
        // Receiving both sets this status and marks the waybill paid.
        assertEquals(39998, w.status);
        assertTrue(w.payed);
        // Handing back the detail screen's result switches the list to its history adapter with
        // one row.
        shadowOf(orders).receiveResult(detail, shadowOf(transit).getResultCode(), shadowOf(transit).getResultIntent());
        ListView list = orders.findViewById(R.id.dingdan_listview);
        until(() -> list.getAdapter() instanceof HistotyOrderAdapter && rows(orders) == 1);
        Activity done = Screens.open(tapOrder(orders, OwnerHistoryOrderActivity.class));
        // The same price now reads as paid.
        until(() -> text(done, R.id.tv_hwjg).equals("800.00元(已支付)"));
    }

    @Test
    public void inTransitOrderWhoseDetailsFailStillCloses() throws Exception {
        Activity home = home("13930000111");
        Store.Waybill w = seed();
        carry(w, driver("13930000112"), 2);
        Activity orders = orders(home);
        click(orders, R.id.ly_ongoing_order);
        until(() -> rows(orders) == 1);
        Intent detail = tapOrder(orders, OwnerProgressOrderActivity.class);
        // The waybill is removed after its row was tapped but before the detail screen opens, so
        // that screen's detail request fails.
        backend.server.store.waybills.remove(w.id);
        Activity transit = Screens.open(detail);
        // Lets the failed reply arrive before the back button is tested.
        Screens.settle(1000);
        click(transit, R.id.back);
        assertTrue(transit.isFinishing());
    }

    @Test
    public void historyOrderShowsReceiptsRecordsDamageAndRatesTheDriverOnce() throws Exception {
        // The same mobiles as the test above do not clash, because each test has its own backend.
        Activity home = home("13930000111");
        Store.Waybill w = seed();
        String driver = driver("13930000112");
        // Three stages end at the receiver's point, the last row of carry's table.
        carry(w, driver, 3);
        receipt(w.id, driver);
        // The owner confirms receipt through the API, so the waybill appears under history without
        // the receive dialog.
        backend.call("POST", "/waybills/" + w.id + "/confirm_receive", token());
        Activity orders = orders(home);
        click(orders, R.id.ly_history_dingdan);
        until(() -> rows(orders) == 1);
        Activity history = Screens.open(tapOrder(orders, OwnerHistoryOrderActivity.class));
        until(() -> text(history, R.id.tv_qdrs).equals("1人"));
        click(history, R.id.huidan);
        Activity receipts = Screens.open(started(CheckReceiptActivity.class));
        GridView grid = receipts.findViewById(R.id.gridView);
        until(() -> grid.getAdapter() != null);
        // The id argument is 0 here, not the row position, which is 0 as well.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity photo = Screens.open(started(CheckImgActivity.class));
        assertEquals("" + w.id, text(photo, R.id.waybill_id));
        // One uploaded receipt gives one page in the viewer.
        assertEquals(1, ((ViewPager) photo.findViewById(R.id.viewer)).getAdapter().getCount());
        click(history, R.id.ly_pjsj);
        Intent rateIntent = started(OwnerDingdanDetailsActivity.class);
        Activity rating = Screens.open(rateIntent);
        ListView products = rating.findViewById(R.id.order_item_list);
        until(() -> products.getAdapter() != null);
        tapRow(products, 0);
        Intent damageIntent = started(SubordinateDingdan.class);
        Activity damage = Screens.open(damageIntent);
        // Waits until both the damage cause and the damage type are filled, so the minus click and
        // the cause list act on loaded data.
        until(() -> !text(damage, R.id.damage_cause).isEmpty() && !text(damage, R.id.damage_type).isEmpty());
        // Five packages were seeded, so one minus leaves 4 received and 1 damaged, as the store
        // check below shows.
        click(damage, R.id.minus); // one of the five pieces arrived damaged
        click(damage, R.id.rl_damage_cause);
        // The second cause row is stored as the cause text.
        tapRow(ShadowDialog.getLatestDialog().findViewById(R.id.damage_list), 1);
        click(damage, R.id.submit);
        assertEquals("保存成功", prompt());
        Store.Product p = w.waybill_products.get(0);
        assertEquals("4 1 装卸不当", p.receive_qty + " " + p.damage_total + " " + p.cause);
        shadowOf(rating).receiveResult(damageIntent, shadowOf(damage).getResultCode(), shadowOf(damage).getResultIntent());
        // The product row shows the damaged count only after the damage screen's result has been
        // handed back.
        until(() -> ((TextView) products.getAdapter().getView(0, null, products).findViewById(R.id.damaged)).getText().toString().equals("1"));
        click(rating, R.id.radio1_2);
        ((ViewGroup) rating.findViewById(R.id.ratingBar)).getChildAt(2).performClick();
        click(rating, R.id.submit);
        assertEquals("评分成功", prompt());
        // The rating stored for the driver, to within 1e-9.
        assertEquals(3.6, backend.server.store.users.get(w.driver_id).ratings.get(0), 1e-9);
        // Rating must leave the received quantity from the damage step unchanged.
        assertEquals("4", p.receive_qty);
        // Only the result code is returned. With it, the history screen refuses a second rating.
        shadowOf(history).receiveResult(rateIntent, shadowOf(rating).getResultCode(), null);
        click(history, R.id.ly_pjsj);
        assertEquals("不能多次评分", prompt());
    }

    @Test
    public void nearbyVehiclesAreMarkedAroundTheOwnersPosition() throws Exception {
        Activity home = home("13930000081");
        // Six decimals, matching the simulated position from setUp.
        assertEquals("116.410800,39.913900", MyApplication.longitude + "," + MyApplication.latitude);
        assertEquals("北京市东城区王府井大街", MyApplication.street);
        // Reports the driver's position about 0.002 degrees east and 0.001 north of the owner.
        backend.call("POST", "/trackings/receive_location", driver("13930000082"), "x", "116.4128", "y", "39.9149");
        click(home, R.id.main_fj);
        Activity near = Screens.open(started(OwnerFujingActivity.class));
        MapView map = near.findViewById(R.id.map);
        // The driver's marker is found by its snippet, which holds the driver's mobile.
        until(() -> map.getMap().getMapScreenMarkers().stream().anyMatch(m -> "13930000082".equals(m.getSnippet())));
        LatLng centre = map.getMap().getCameraPosition().target;
        assertEquals(39.9139, centre.latitude, 1e-4);
        assertEquals(116.4108, centre.longitude, 1e-4);
    }

    @Test
    public void ownerAgreementIsShownAndKeptUntilItsVersionChanges() throws Exception {
        click(home("13930000091"), R.id.main_ksfh);
        Activity form = Screens.open(started(OwnerFahuoActivity.class));
        click(form, R.id.tv_tiaokuan);
        // Taken without started, so the agreement screen's class is not checked. The same intent
        // is reopened below.
        Intent agreement = Screens.nextStarted(app, 8000);
        Activity first = Screens.open(agreement);
        until(() -> text(first, R.id.zcxy).startsWith("发货方协议"));
        backend.server.store.configs.put("owner_agreement", "发货方协议（修订）");
        Activity cached = Screens.open(agreement);
        // The content changed but the version did not, so the stored first text is shown. Its
        // title line ends in a newline, which the changed text does not have.
        until(() -> text(cached, R.id.zcxy).startsWith("发货方协议\n"));
        backend.server.store.configs.put("owner_agreement_ver", "2");
        Activity renewed = Screens.open(agreement);
        // After the version change, the new content is fetched and shown.
        until(() -> text(renewed, R.id.zcxy).equals("发货方协议（修订）"));
        backend.server.store.configs.put("owner_agreement_ver", "3");
        backend.server.store.configs.remove("owner_agreement");
        Screens.open(agreement);
        // Version 3 with no content on the server gives the server's error prompt.
        assertEquals("配置不存在", prompt());
        backend.server.store.configs.put("owner_agreement", "发货方协议（第三版）");
        Activity retried = Screens.open(agreement);
        // Once the content exists again, the next opening still fetches it, because version 3 was
        // never stored.
        until(() -> text(retried, R.id.zcxy).equals("发货方协议（第三版）"));
    }

    // ---------------------------------------------------------------- helpers

    /** The program's start with a saved owner account: the owner's home screen. */
    private Activity home(String mobile) throws Exception {
        // Role "1" signs in as an owner. Drivers are registered with "2".
        return Screens.startSignedIn(app, backend, mobile, "secret7", "1");
    }

    private String token() {
        // The owner's token, as saved by the app after sign-in.
        return PrefsUtil.getString(app, "user", "token");
    }

    /** A driver registered and signed in on the server; returns the driver's token. */
    private String driver(String mobile) throws Exception {
        backend.register(mobile, "secret8", "2");
        String reply = backend.call("POST", "/sign_in", null, "mobile", mobile, "password", "secret8");
        // The driver's token is read from the JSON sign-in reply and passed to later calls as the
        // Authorization value.
        return JsonParser.parseString(reply).getAsJsonObject().get("token").getAsString();
    }

    /** An address in the signed-in owner's book ("0" sender, "1" receiver). */
    private void address(String kind, String province, String city, String county, String street, String name,
                         String mobile) throws Exception {
        backend.call("POST", "/addresses", token(), "kind", kind, "province", province, "city", city, "county", county,
                "street", street, "name", name, "mobile", mobile);
    }

    /** A grab waybill of the signed-in owner, 北京王府井大街 to 上海南京东路, published through the server. */
    private Store.Waybill seed() throws Exception {
        // Weight 3000, five packages and price 800, with loading planned one day (86400 seconds)
        // from now in epoch seconds. Later tests rely on these figures, for example 800.00元 and
        // the five damaged-test pieces.
        backend.call("POST", "/waybills", token(), "product_type_id", "2", "vehicle_type_id", "1",
                "vehicle_category_id", "1", "weight", "3000", "cube", "4", "package_num", "5", "time_limit", "3",
                "plan_loading_at", "" + (System.currentTimeMillis() / 1000 + 86400), "province", "北京市", "city", "北京市",
                "county", "东城区", "street", "王府井大街", "x", "116.4108", "y", "39.9139", "to_province", "上海市",
                "to_city", "上海市", "to_county", "黄浦区", "to_street", "南京东路", "to_x", "121.48", "to_y", "31.238",
                "to_name", "李四", "to_mobile", "13930009999", "pay_way", "0", "price_type", "1", "release_type", "1",
                "original_price", "800");
        // The waybill returned is the last value in the store's iteration order, which the tests
        // treat as the one just created.
        return last();
    }

    /** The order list from the home tile (its first tab: pending orders). */
    private Activity orders(Activity home) throws Exception {
        click(home, R.id.main_dd);
        Activity orders = Screens.open(started(OwnerMenuActivity.class));
        // rows returns -1 until an adapter exists, so this waits for the first tab's reply even
        // when that tab is empty.
        until(() -> rows(orders) >= 0); // the first tab's reply, lest it land after another tab's
        return orders;
    }

    /** The newest pending order, opened from a freshly loaded order list. */
    private Activity pending(Activity home) throws Exception {
        Activity orders = orders(home);
        // Needs at least one row, since the first row is tapped next.
        until(() -> rows(orders) > 0);
        return Screens.open(tapOrder(orders, OwnerUndefinedOrderActivity.class));
    }

    /** Taps the list's first order; returns the detail screen it starts. */
    private Intent tapOrder(Activity orders, Class<?> screen) throws InterruptedException {
        tapRow(orders.findViewById(R.id.dingdan_listview), 0);
        return started(screen);
    }

    /** The driver grabs the waybill, the owner picks the grab, both confirm; then the driver reports stages 1..n. */
    private void carry(Store.Waybill w, String driver, int stages) throws Exception {
        // The order is required: grab, look up the reserve id, owner selects it, driver confirms,
        // owner confirms. Only then are stages reported.
        backend.call("POST", "/reserve_order/" + w.id, driver, "pay_way", "0");
        String reserves = backend.call("GET", "/waybills/" + w.id + "/reserves", token());
        String reserve = JsonParser.parseString(reserves).getAsJsonObject().getAsJsonArray("reserves").get(0)
                .getAsJsonObject().get("id").getAsString();
        backend.call("POST", "/owners/" + w.id + "/select_reserve", token(), "reserve_id", reserve);
        backend.call("POST", "/drivers/" + w.id + "/confirm_owner", driver, "status", "2");
        backend.call("POST", "/owners/" + w.id + "/confirm_driver", token(), "status", "2");
        // One coordinate pair per stage, so stages must be between 0 and 3.
        String[][] at = {{"116.4108", "39.9139"}, {"116.4600", "39.9087"}, {"121.48", "31.238"}};
        for (int stage = 1; stage <= stages; stage++)
            backend.call("POST", "/plans/" + w.id + "/update_status", driver, "status", "" + stage,
                    "x", at[stage - 1][0], "y", at[stage - 1][1]);
    }

    /** The signed-in owner's pay password, set through the SMS-checked steps of the server. */
    private void payPassword(String mobile, String password) throws Exception {
        // Asks for a type 5 code, then sends back the code the server recorded for this mobile
        // before setting the password.
        backend.call("GET", "/get_valid_code?type=5", token());
        backend.call("POST", "/valid_code", token(), "type", "5", "captcha", backend.server.store.lastSms.get(mobile));
        backend.call("POST", "/users/reset_pay_password", token(), "pay_password", password);
    }

    /** The driver's receipt photo, uploaded as the driver's app does (multipart field "file"). */
    private void receipt(int waybill, String driver) throws Exception {
        // A raw connection is used, because the body must be multipart with a file field. The
        // driver's token is sent as the bare Authorization value.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + "/api/v2/drivers/" + waybill
                + "/upload_receipt").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", driver);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b7");
        try (OutputStream out = c.getOutputStream()) {
            // A single part between boundary b7 delimiters, with CRLF line ends and a closing
            // --b7--.
            out.write(("--b7\r\nContent-Disposition: form-data; name=\"file\"; filename=\"r.jpg\"\r\n\r\nJPEG\r\n--b7--\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request. Anything but 200 fails the test.
        assertEquals(200, c.getResponseCode());
    }

    private Store.Waybill last() {
        Store.Waybill last = null;
        // Walks every value and keeps the last. With no waybills it returns null.
        for (Store.Waybill w : backend.server.store.waybills.values()) last = w;
        return last;
    }

    /** Idles the main looper until the condition holds (Volley replies and AMap answers arrive meanwhile). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each idle. A 20 ms sleep between rounds lets reply
        // threads post to the looper, and after 15 seconds the test fails.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The next screen started, which must be of this class. */
    private Intent started(Class<?> screen) throws InterruptedException {
        // Waits up to 8 seconds. A null intent means no screen was started.
        Intent next = Screens.nextStarted(app, 8000);
        assertNotNull("no screen started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Waits for a prompt (ToastDialog), taps it as the user does (running its callback) and returns its message. */
    private static String prompt() throws InterruptedException {
        // The type and the showing state are both checked, because an earlier toast that was
        // already tapped can still be the latest dialog.
        until(() -> ShadowDialog.getLatestDialog() instanceof ToastDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(R.id.toast_txt)).getText().toString();
        // Tapping runs the dialog's callback, which can finish the screen or start the next one.
        // That is why callers check started screens only after prompt.
        d.findViewById(R.id.ly_toast).performClick();
        return message;
    }

    /** Confirms the newest yes/no dialog (layout dialog_logout); returns its question. */
    private static String confirm() {
        // Does not wait: it is called straight after a click that shows the dialog at once.
        Dialog d = ShadowDialog.getLatestDialog();
        String question = ((TextView) d.findViewById(R.id.text)).getText().toString();
        d.findViewById(R.id.confirm).performClick();
        return question;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static int rows(Activity a) {
        ListView list = a.findViewById(R.id.dingdan_listview);
        // -1 means no adapter yet, and 0 means a loaded empty list.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
    }

    /** Taps a row of a list, as a finger on it does. */
    private static void tapRow(ListView list, int position) {
        // The row's view is built from the adapter, and its position serves as both position and
        // id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps the row that shows this item. */
    private static void tapRow(ListView list, String item) {
        // Does not stop at the first match, so an item shown twice would be tapped twice.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (item.equals(list.getAdapter().getItem(i))) tapRow(list, i);
    }

    /** Fills the publish form as the owner does: loading time, saved sender and receiver, goods, vehicle, figures. */
    private void fill(Activity form) throws Exception {
        // Saved first, so the address book has one sender row (kind 0) and one receiver row (kind
        // 1) to tap.
        address("0", "北京市", "北京市", "东城区", "王府井大街", "张三", "13930009998");
        address("1", "上海市", "上海市", "黄浦区", "南京东路", "李四", "13930009999");
        pickLoadingTimeNextYear(form);
        pickAddress(form, R.id.et_qidian_details);
        pickAddress(form, R.id.et_zhongdian_details);
        // Goods row 1 and vehicle row 0, stored as the type names that
        // publishFromHomeSendsGeocodedWaybillThatDriversSee checks.
        pick(form, R.id.ll_hupwu_type, 1);
        pick(form, R.id.ll_car_type, 0);
        // Weight 2.5 is scaled only if a unit is chosen afterwards. The price of 900 comes back as
        // 900.00.
        type(form, R.id.et_weight, "2.5");
        type(form, R.id.et_package_num, "5");
        type(form, R.id.et_size, "3");
        type(form, R.id.price, "900");
    }

    /** The loading time: the date-time wheels moved one year on, then confirmed. */
    private static void pickLoadingTimeNextYear(Activity form) {
        click(form, R.id.ll_zhuangchetime);
        Dialog wheels = ShadowDialog.getLatestDialog();
        WheelView year = wheels.findViewById(R.id.year);
        // One year on from the wheel's current year, so the loading time lies ahead of now
        // whatever today's date is.
        year.setCurrentItem(year.getCurrentItem() + 1);
        wheels.findViewById(R.id.confirm).performClick();
    }

    /** Opens the address book from the form, taps its first row and hands the choice back to the form. */
    private void pickAddress(Activity form, int field) throws Exception {
        click(form, field);
        Intent book = started(OwnerAddressActivity.class);
        Activity addresses = Screens.open(book);
        ListView list = addresses.findViewById(R.id.listView);
        // Waits for the book's rows to load. Row 0 is whichever address of the matching kind the
        // book lists first.
        until(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        tapRow(list, 0);
        // The book's own result code and intent go back to the form, which fills the field that
        // opened it.
        shadowOf(form).receiveResult(book, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
    }

    /** Opens a picker (CarPickerDialog) from the form, waits for its list, scrolls to a row and confirms. */
    private static void pick(Activity form, int field, int row) throws InterruptedException {
        click(form, field);
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker wheel = picker.findViewById(R.id.numberPicker);
        // The picker's values load later, so setValue before that would have no rows to choose.
        until(() -> wheel.getDisplayedValues() != null);
        wheel.setValue(row);
        picker.findViewById(R.id.confirm).performClick();
    }
}
