/*
 * Drives the driver's cargo screens under Robolectric against a stub server that each test starts
 * in its own Backend and stops afterwards. Each test first builds data through the server's
 * endpoints (owner sign-up, publishing, reserving, assigning), then opens screens through Screens,
 * clicks views and polls with waitFor until the replies have landed. It checks both the visible
 * texts and the waybill state held in the server's Store. The field menu is shared state:
 * cargoListOf sets it to the latest list screen, and tab, refresh, the route filter and
 * confirm/decline all act on it, so a list must be opened before those are used.
 */
package com.allelor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allelor.application.MyApplication;
import com.allelor.ui.BoarduserActivity;
import com.allelor.ui.MeActivity;
import com.allelor.ui.MessageActivity;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.BidSuccessDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The driver's cargo jobs, from the driver's home screen against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class DriverCargoTest {
    /**
     * Fixed accounts: the owner and the driver register with these mobiles and one password, and
     * the driver signs in through the app with them.
     */
    private static final String OWNER = "13910000001", DRIVER = "13910000002", PWD = "secret5";
    /**
     * Places in "province,city,county" form, which publish splits on commas; HZ and GZ differ as
     * origins so the route filter has something to drop.
     */
    private static final String HZ = "浙江省,杭州市,西湖区", NJ = "江苏省,南京市,玄武区", GZ = "广东省,广州市,天河区";
    private Backend backend;
    private Application app;
    private Store store;
    /**
     * Set by cargoListOf to the list screen last opened; every tab click and refresh goes through
     * it.
     */
    private Activity menu;

    @Before
    public void setUp() {
        backend = new Backend();
        store = backend.server.store;
        app = RuntimeEnvironment.getApplication();
        // Aims the app at this test's own server URL before any screen is opened.
        Screens.pointAt(app, backend.url());
    }

    @After
    public void tearDown() {
        // Each test starts a fresh server in setUp, so each one is stopped here.
        backend.server.stop();
    }

    // ---- driver home

    @Test
    public void homeShowsOperationsAndBadgeAndOpensSections() throws Exception {
        String owner = owner();
        Activity home = driverHome();
        // The operations text reaches the home screen from the server, so it is polled for rather
        // than read at once.
        waitFor("operations text", () -> text(home, R.id.tv_description).startsWith("平台会员2人"));
        publish(owner, 1, HZ, NJ); // the driver gets a "new cargo" message
        Intent messages = started(home, R.id.userMessage);
        assertEquals(MessageActivity.class.getName(), messages.getComponent().getClassName());
        // Hands a result back from the message screen; only after this is the badge expected to
        // show the one new-cargo message.
        shadowOf(home).receiveResult(messages, Activity.RESULT_OK, null);
        waitFor("badge", () -> text(home, R.id.message_num).equals("1"));
        assertEquals("hy", started(home, R.id.main_hy).getStringExtra("type"));
        assertEquals("dd", started(home, R.id.main_dd).getStringExtra("type"));
        assertEquals(MeActivity.class.getName(), started(home, R.id.main_wd).getComponent().getClassName());
        home.findViewById(R.id.main_kf).performClick();
        // The customer-service button shows a dialog whose phone number must match the server's
        // configured servicePhone.
        assertEquals(store.servicePhone, dialogText(R.id.phone_number));
    }

    // ---- cargo list tabs, refresh, more

    @Test
    public void cargoTabsRefreshAndLoadMore() throws Exception {
        String owner = owner();
        int open1 = publish(owner, 1, HZ, NJ), open2 = publish(owner, 1, GZ, NJ), grabbed = publish(owner, 1, HZ, NJ),
                assigned = publish(owner, 2, GZ, NJ);
        Activity home = driverHome();
        backend.call("POST", "/reserve_order/" + grabbed, token());
        backend.call("POST", "/owners/" + assigned + "/select_reserve", owner, "driver_mobile", DRIVER);
        // Two rows per page, set after the data exists but before the list opens, so the first
        // page holds only the two newest rows.
        store.pageSize = 2;
        ListView list = cargoList(home);
        // Newest first: grabbed comes before open2, and assigned is absent from this default tab.
        assertEquals(ids(grabbed, open2), rows(list));
        // open3 appears only after the first page has loaded, so only a refresh can bring it in.
        // The refresh below calls the layout's private listener by reflection, as a pull gesture
        // would.
        int open3 = publish(owner, 1, GZ, NJ);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener",
                menu.findViewById(R.id.swipeLayout))).onRefresh();
        // The refresh reloads page one with two rows, so open3 pushes open2 onto the next page.
        waitFor("refreshed", () -> rows(list).equals(ids(open3, grabbed)));
        scrollToEnd(list);
        // The next page is appended rather than replacing the rows: four in all, newest first.
        waitFor("next page", () -> rows(list).equals(ids(open3, grabbed, open2, open1)));
        scrollToEnd(list);
        // A third page has nothing in it and only a toast is shown.
        waitFor("no more", () -> "没有更多数据".equals(dialogText(R.id.toast_txt)));
        // Each tab reloads from page one under the same page size of two; the last tab is empty
        // and shows the "no cargo" toast instead.
        tab(list, R.id.ly_quanbu, ids(open3, assigned));
        tab(list, R.id.ly_yiwancheng, ids(grabbed));
        tab(list, R.id.ly_fenpei, ids(assigned));
        tab(list, R.id.ly_yichengjiao, ids());
        assertEquals("暂无货源", dialogText(R.id.toast_txt));
    }

    // ---- route filter

    @Test
    public void routeFilterAndReverse() throws Exception {
        String owner = owner();
        int hz = publish(owner, 1, HZ, NJ), gz = publish(owner, 1, GZ, NJ);
        ListView list = cargoList(driverHome());
        assertEquals(ids(gz, hz), rows(list));
        // The origin label opens the city screen; its result is handed back by hand, as the
        // framework would do.
        Intent cityIntent = started(menu, R.id.qidian);
        Activity city = Screens.open(cityIntent);
        pickPlace(city, R.id.qidian, HZ);
        pickPlace(city, R.id.zhongdian, NJ);
        city.findViewById(R.id.confirm).performClick();
        shadowOf(menu).receiveResult(cityIntent, Activity.RESULT_OK, shadowOf(city).getResultIntent());
        waitFor("filtered", () -> rows(list).equals(ids(hz)));
        // The label joins the three picked parts with no commas.
        assertEquals("浙江省杭州市西湖区", text(menu, R.id.qidian));
        menu.findViewById(R.id.reverse).performClick();
        // After the swap button, both ends read 全国 and the filter is gone, so both waybills show
        // again.
        waitFor("unfiltered", () -> rows(list).equals(ids(gz, hz)));
        assertEquals("全国", text(menu, R.id.qidian));
        assertEquals("全国", text(menu, R.id.zhongdian));
    }

    // ---- details and the audit gate

    @Test
    public void detailsFillFromServerAndUnauditedConfirmAsksForQualification() throws Exception {
        String owner = owner();
        int id = publish(owner, 1, HZ, NJ);
        Activity home = driverHome();
        // The owner assigns the waybill to the driver directly by mobile, which puts it under the
        // assigned tab.
        backend.call("POST", "/owners/" + id + "/select_reserve", owner, "driver_mobile", DRIVER);
        ListView list = cargoList(home);
        tab(list, R.id.ly_fenpei, ids(id));
        Activity details = openRow(list, 0);
        assertEquals("浙江省杭州市西湖区", text(details, R.id.tv_source_origin));
        assertEquals("江苏省南京市玄武区", text(details, R.id.tv_source_finsh));
        assertEquals(OWNER, text(details, R.id.tv_owner));
        // No audit has been set for the driver, so the confirm button asks for qualification and
        // opens BoarduserActivity rather than confirming.
        assertEquals("上传资质", text(details, R.id.tv_confirm));
        assertEquals(BoarduserActivity.class.getName(), started(details, R.id.ly_confirm).getComponent().getClassName());
    }

    // ---- grab

    @Test
    public void grabFromDetailsAndFromRowReachTheOwner() throws Exception {
        String owner = owner();
        int first = publish(owner, 1, HZ, NJ), second = publish(owner, 1, GZ, NJ);
        ListView list = cargoList(driverHome());
        // Row 0 is the newest waybill, second; first is grabbed later from its row.
        Activity details = openRow(list, 0);
        details.findViewById(R.id.rl_vie_waybill).performClick();
        Dialog grab = ShadowDialog.getLatestDialog();
        ((CheckBox) grab.findViewById(R.id.cb_tiaokuan)).setChecked(true);
        // The terms box has been ticked first; the refusal without it is covered by
        // grabWithoutTermsIsRefused.
        grab.findViewById(R.id.confirm).performClick();
        waitFor("grab reply", () -> ShadowDialog.getLatestDialog() instanceof BidSuccessDialog);
        assertEquals("抢单已提交!", dialogText(R.id.text));
        // The success dialog's button opens the driver's own bids, with the "reveiver_type" extra
        // set to "wddd".
        Intent bids = started(ShadowDialog.getLatestDialog(), R.id.confirm);
        assertEquals("wddd", bids.getStringExtra("reveiver_type"));
        ListView myBids = cargoListOf(Screens.open(bids));
        assertEquals(ids(second), rows(myBids));
        // Under this tab both waybills show, newest first, so row 1 is first.
        tab(myBids, R.id.ly_xinhuoyuan, ids(second, first));
        myBids.getAdapter().getView(1, null, myBids).findViewById(R.id.btn_source_qaing).performClick();
        waitFor("row grab reply", () -> ShadowDialog.getLatestDialog() instanceof BidSuccessDialog
                && "抢单成功!".equals(dialogText(R.id.text)));
        // Both the grab from the details screen and the grab from the row must have reached the
        // owner's reserve list.
        for (int id : new int[] {first, second})
            assertTrue(backend.call("GET", "/waybills/" + id + "/reserves", owner).contains(DRIVER));
    }

    @Test
    public void grabWithoutTermsIsRefused() throws Exception {
        int id = publish(owner(), 1, HZ, NJ);
        Activity details = openRow(cargoList(driverHome()), 0);
        details.findViewById(R.id.rl_vie_waybill).performClick();
        // Confirm is clicked with the terms box unticked.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals("请阅读承运方协议", dialogText(R.id.toast_txt));
        // Gives any request time to land before checking that the status is still the published
        // one.
        Screens.settle(500);
        assertEquals(33401, store.waybills.get(id).status);
    }

    // ---- bid

    @Test
    public void bidFromRowAndFromDetailsWithPayWay() throws Exception {
        String owner = owner();
        // Price type 2 makes these waybills open for bidding rather than grabbing.
        int first = publish(owner, 2, HZ, NJ), second = publish(owner, 2, GZ, NJ);
        ListView list = cargoList(driverHome());
        // Row 1 is first (newest first), bid at 900.
        bid(rowDialog(list, 1), "900");
        waitFor("row bid reply", () -> ShadowDialog.getLatestDialog() instanceof BidSuccessDialog);
        assertEquals("竞价已提交!", dialogText(R.id.text));
        // Row 0 is second, bid on from its details screen.
        Activity details = openRow(list, 0);
        details.findViewById(R.id.rl_vie_waybill).performClick();
        Dialog bid = ShadowDialog.getLatestDialog();
        // The platform-pay label includes the accrual rate, which comes from the server's configs,
        // so it is polled for.
        waitFor("accrual rate", () -> ((TextView) bid.findViewById(R.id.rb_pingtai)).getText().toString()
                .equals("平台垫付(" + store.configs.get("accrual_rate") + ")"));
        bid.findViewById(R.id.rb_pingtai).performClick();
        bid(bid, "850");
        // The details bid has landed once the waybill's status changes from 33401 to 33402.
        waitFor("details bid reply", () -> store.waybills.get(second).status == 33402);
        String reserves = backend.call("GET", "/waybills/" + second + "/reserves", owner);
        // The price comes back with two decimals ("850" is shown as "850.00"), and choosing
        // platform pay is stored as pay_way 1.
        assertTrue(reserves, reserves.contains("\"price\":\"850.00\"") && reserves.contains("\"pay_way\":1"));
        assertTrue(backend.call("GET", "/waybills/" + first + "/reserves", owner).contains("\"price\":\"900.00\""));
    }

    @Test
    public void emptyBidIsRefused() throws Exception {
        int id = publish(owner(), 2, HZ, NJ);
        // An empty price is refused before anything is sent.
        bid(rowDialog(cargoList(driverHome()), 0), "");
        assertEquals("竞价不能为空", dialogText(R.id.toast_txt));
        Screens.settle(500);
        // After a pause the waybill keeps its published status, 33401.
        assertEquals(33401, store.waybills.get(id).status);
    }

    // ---- confirm or decline carriage

    @Test
    public void confirmedCarriageShowsUnderOrders() throws Exception {
        // Leaves menu on the assigned tab with the audited driver, so row 0 is this waybill.
        int id = assignedDetails(true);
        Activity details = openRow(cargoListOf(menu), 0);
        details.findViewById(R.id.ly_confirm).performClick();
        assertEquals("确定承运？", dialogText(R.id.text));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor("confirm reply", () -> "确认承运成功".equals(dialogText(R.id.toast_txt)));
        // Confirming moves the waybill to 35101, the status that DriverOrderTest treats as taken.
        assertEquals(35101, store.waybills.get(id).status);
        // Clicking the success toast opens the order list ("dd"), where the confirmed waybill must
        // now show.
        Intent orders = started(ShadowDialog.getLatestDialog(), R.id.ly_toast);
        assertEquals("dd", orders.getStringExtra("type"));
        ListView list = Screens.open(orders).findViewById(R.id.dingdan_listview);
        waitFor("orders", () -> rows(list).equals(ids(id)));
    }

    @Test
    public void declinedCarriageReopensTheWaybill() throws Exception {
        int id = assignedDetails(false);
        Activity details = openRow(cargoListOf(menu), 0);
        details.findViewById(R.id.ly_cancel).performClick();
        assertEquals("取消承运？", dialogText(R.id.text));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        waitFor("cancel reply", () -> "已取消承运".equals(dialogText(R.id.toast_txt)));
        // Declining returns the waybill to 33401 and clears its driver.
        assertTrue(store.waybills.get(id).status == 33401 && store.waybills.get(id).driver_id == 0);
        // The details screen stays open until the toast is clicked.
        assertFalse(details.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_toast).performClick();
        assertTrue(details.isFinishing());
    }

    @Test
    public void backFromDetailsAfterScrollingItsRowOffKeepsTheList() throws Exception {
        String owner = owner();
        for (int i = 0; i < 6; i++) publish(owner, 1, HZ, NJ);
        ListView list = cargoList(driverHome());
        // Row 0 is opened through a plain item click, waiting up to 3000 ms for the started
        // intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent toDetails = Screens.nextStarted(app, 3000);
        Activity details = Screens.open(toDetails);
        // Scrolls so that the opened row is off screen before returning from details.
        list.setSelection(5);
        Screens.settle(100);
        details.findViewById(R.id.back).performClick();
        // Hands the details screen's own result code and intent back to the list, as a real back
        // press would.
        shadowOf(menu).receiveResult(toDetails, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
        // All six rows must still be there after that result.
        assertEquals(6, list.getAdapter().getCount());
    }

    // ---- agreements

    @Test
    public void agreementsAreKeptByVersion() throws Exception {
        publish(owner(), 2, HZ, NJ);
        Activity details = openRow(cargoList(driverHome()), 0);
        details.findViewById(R.id.rl_vie_waybill).performClick();
        Dialog bid = ShadowDialog.getLatestDialog();
        // tv_tiaokuan and tv_dianfu are paired by index with the config keys driver_agreement and
        // advance_agreement.
        int[] links = {R.id.tv_tiaokuan, R.id.tv_dianfu};
        String[] names = {"driver_agreement", "advance_agreement"};
        for (int i = 0; i < 2; i++) {
            String text = store.configs.get(names[i]);
            // The first visit shows the server's current text.
            assertEquals(text, agreement(bid, links[i]));
            store.configs.put(names[i], "修订" + i);
            assertEquals(text, agreement(bid, links[i])); // same version: the kept file
            // Both links follow the one version key driver_agreement_ver. Each pass sets a new
            // value ("v0", then "v1"), so the next visit fetches the revised text.
            store.configs.put("driver_agreement_ver", "v" + i);
            assertEquals("修订" + i, agreement(bid, links[i]));
        }
        // a new version whose text can't be had is fetched again on the next visit
        store.configs.put("driver_agreement_ver", "v2");
        // With the text gone, the server replies "配置不存在" under the new version "v2".
        store.configs.remove("driver_agreement");
        Screens.open(started(bid, R.id.tv_tiaokuan));
        waitFor("refusal", () -> "配置不存在".equals(dialogText(R.id.toast_txt)));
        // Once the text is back, the same link shows it, so the failed fetch left nothing behind.
        store.configs.put("driver_agreement", "修订2");
        assertEquals("修订2", agreement(bid, R.id.tv_tiaokuan));
    }

    // ---- details of account 2148 are fetched once

    @Test
    public void account2148DetailsShowCustomNumbersWithOneRequest() throws Exception {
        String owner = owner();
        // Set on the owner before publishing, so the waybill belongs to account 2148.
        store.userByMobile(OWNER).accountId = 2148;
        int id = publish(owner, 1, HZ, NJ);
        // Gives the waybill's first product a custom number that the details screen must show.
        store.waybills.get(id).waybill_products.get(0).custom_num = "C-01";
        ListView list = cargoList(driverHome());
        AtomicInteger fetches = new AtomicInteger();
        // Counts only finished requests whose URL ends in "/drivers/<id>", the details fetch for
        // this waybill.
        MyApplication.getInstance().getRequestQueue().addRequestFinishedListener(
                r -> { if (r.getUrl().endsWith("/drivers/" + id)) fetches.incrementAndGet(); });
        Activity details = openRow(list, 0);
        // A long pause, so that any repeated fetch would have finished and been counted.
        Screens.settle(1500);
        assertEquals("C-01", text(details, R.id.tv_custom_num));
        assertEquals(1, fetches.get());
    }

    // ---- helpers

    private String owner() throws Exception {
        // Registers the owner with the SMS code the server sends, then signs in; the returned
        // token authorizes the owner's direct calls.
        backend.register(OWNER, PWD, "1");
        return new JSONObject(backend.call("POST", "/sign_in", null, "mobile", OWNER, "password", PWD)).getString("token");
    }

    private Activity driverHome() throws Exception {
        // User type "2" makes this a driver session; the home screen comes back signed in.
        return Screens.startSignedIn(app, backend, DRIVER, PWD, "2");
    }

    private String token() {
        // The driver's token as the app stored it under "user", used to reserve on the driver's
        // behalf.
        return PrefsUtil.getString(app, "user", "token");
    }

    /** The owner publishes through the server's endpoint; places are "province,city,county". */
    private int publish(String owner, int priceType, String from, String to) throws Exception {
        String[] f = from.split(","), t = to.split(",");
        backend.call("POST", "/waybills", owner, "product_type_id", "1", "province", f[0], "city", f[1], "county", f[2],
                "to_province", t[0], "to_city", t[1], "to_county", t[2], "weight", "12", "price_type", "" + priceType,
                "original_price", "800", "pay_way", "1");
        // The newest waybill is taken as the highest key in the store, so this expects ids to rise
        // with each publish.
        return Collections.max(store.waybills.keySet());
    }

    /** A waybill the owner assigned to the driver (35001), the driver's audit set, and the assigned tab open. */
    private int assignedDetails(boolean audited) throws Exception {
        String owner = owner();
        int id = publish(owner, 1, HZ, NJ);
        Activity home = driverHome();
        backend.call("POST", "/owners/" + id + "/select_reserve", owner, "driver_mobile", DRIVER);
        // Audit 1 lets the driver confirm carriage; audit 0 is used for the decline case.
        store.setAudit(store.userByMobile(DRIVER), audited ? 1 : 0);
        tab(cargoList(home), R.id.ly_fenpei, ids(id));
        return id;
    }

    private ListView cargoList(Activity home) throws Exception {
        // Clicks the home screen's 货源 button (main_hy) and waits on the list screen it opens.
        return cargoListOf(Screens.open(started(home, R.id.main_hy)));
    }

    private ListView cargoListOf(Activity menuActivity) throws Exception {
        menu = menuActivity;
        ListView list = menu.findViewById(R.id.huoyuan_listview);
        // An empty first page shows a toast instead of setting an adapter, so either outcome ends
        // the wait.
        waitFor("first page", () -> list.getAdapter() != null || "暂无货源".equals(dialogText(R.id.toast_txt)));
        return list;
    }

    private void tab(ListView list, int tabId, List<String> expected) throws Exception {
        menu.findViewById(tabId).performClick();
        // Waits until the rows match exactly, order included, as strings.
        waitFor("tab rows " + expected, () -> rows(list).equals(expected));
    }

    /** The order numbers on the list's rows, as the user reads them. */
    private static List<String> rows(ListView list) {
        List<String> ids = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // A list with no adapter yet reads as no rows. Building each row view with no view to
        // reuse counts rows that are off screen too.
        for (int i = 0; a != null && i < a.getCount(); i++)
            ids.add(((TextView) a.getView(i, null, list).findViewById(R.id.order_id)).getText().toString());
        return ids;
    }

    private static List<String> ids(int... ids) {
        List<String> list = new ArrayList<>();
        // Order numbers are compared as decimal strings, as the rows show them.
        for (int id : ids) list.add("" + id);
        return list;
    }

    private Activity openRow(ListView list, int position) throws Exception {
        // Builds a fresh row view and clicks it as the list's item click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Activity details = Screens.open(Screens.nextStarted(app, 3000));
        // The details screen counts as loaded once its order number is filled in from the server.
        waitFor("details", () -> !text(details, R.id.tv_order_id).isEmpty());
        Screens.settle(500); // the audit reply
        return details;
    }

    private Dialog rowDialog(ListView list, int position) {
        // The button on a row opens the grab or bid dialog straight from the list.
        list.getAdapter().getView(position, null, list).findViewById(R.id.btn_source_qaing).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Fills the price, ticks the terms box and submits; an empty price checks the refusal path.
     */
    private static void bid(Dialog dialog, String price) {
        ((EditText) dialog.findViewById(R.id.price)).setText(price);
        ((CheckBox) dialog.findViewById(R.id.cb_tiaokuan)).setChecked(true);
        dialog.findViewById(R.id.btn_jingjia).performClick();
    }

    /** The list's own scroll listener, as the list reports a scroll that stops at the last row. */
    private void scrollToEnd(ListView list) throws Exception {
        // Reaches the list's private listener by reflection, since only that listener decides when
        // to load more.
        AbsListView.OnScrollListener l = (AbsListView.OnScrollListener) field(AbsListView.class, "mOnScrollListener", list);
        int n = list.getAdapter().getCount();
        // Reports first visible 0 with all n rows visible out of n (with 2 rows: onScroll(list, 0,
        // 2, 2)), then the idle state, as a scroll stopping at the last row does.
        l.onScroll(list, 0, n, n);
        l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** Picks province, city and district in CheckProvinceActivity from the city dialog's label. */
    private void pickPlace(Activity city, int labelId, String place) throws Exception {
        Intent intent = started(city, labelId);
        Activity picker = Screens.open(intent);
        ListView list = picker.findViewById(R.id.listView);
        // The same picker list is reused for each level: province, then city, then county, each
        // picked by its exact name.
        for (String name : place.split(",")) {
            int i = 0;
            while (!name.equals(list.getAdapter().getItem(i))) i++;
            list.performItemClick(null, i, i);
        }
        // Hands the picker's result back to the city screen for the label that opened it.
        shadowOf(city).receiveResult(intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
    }

    private String agreement(Dialog dialog, int linkId) throws Exception {
        Activity screen = Screens.open(started(dialog, linkId));
        // The agreement text comes from the server or from the kept copy; either way it is polled
        // until it is non-empty.
        waitFor("agreement", () -> !text(screen, R.id.zcxy).isEmpty());
        return text(screen, R.id.zcxy);
    }

    private Intent started(Object on, int id) throws Exception {
        (on instanceof Dialog ? ((Dialog) on).findViewById(id) : ((Activity) on).findViewById(id)).performClick();
        // Waits up to 3000 ms for the activity the click started; null fails the assertion below.
        Intent next = Screens.nextStarted(app, 3000);
        assertNotNull("nothing started", next);
        return next;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogText(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives null when there is no dialog or the dialog lacks the view, so polled comparisons
        // written as "...".equals(...) never throw.
        TextView v = d == null ? null : d.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    private static Object field(Class<?> type, String name, Object on) throws Exception {
        // getDeclaredField finds only fields declared on the given class itself, so callers pass
        // the declaring class (SwipeRefreshLayout, AbsListView).
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(on);
    }

    private static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        // Polls for up to 8 s, idling 50 ms at a time. Unlike DriverOrderTest's waitFor, an
        // exception from the condition propagates and ends the test.
        long end = System.currentTimeMillis() + 8000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Screens.settle(50);
        }
    }
}
