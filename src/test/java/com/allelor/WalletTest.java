/*
 * Drives the wallet features end to end through the real screens against a local Backend. Each
 * test signs a user in through Screens.startSignedIn, then clicks its way through Me to the
 * wallet, bank card, withdrawal, bill or pay password screens. It checks both the text on screen
 * and the server's Store. A click's new screen is found with started() and opened with
 * Screens.open, and handBack passes a finished child's result to its parent by hand. Balances,
 * transactions, page size and configs are changed directly on backend.server.store between steps.
 * Screens.settle idles the looper so replies arrive before each assertion.
 */
package com.allelor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import com.allelor.ui.AddBankCardActivity;
import com.allelor.ui.BillDetialActivity;
import com.allelor.ui.WalletActivity;
import com.allelor.ui.WithdrawDepositActivity;
import com.allelor.ui.owner.OwnerBankCardActivity;
import com.allelor.ui.owner.OwnerUpdatePayPwd2Activity;
import com.allelor.ui.owner.OwnerUpdatePayPwdActivity;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import stubserver.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Wallet, bills, bank card, withdrawal, quick-pay card and pay password, from the Me screen. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * A new instance for each test; setUp does not point the app at it, because
     * Screens.startSignedIn does that when a test signs in.
     */
    private Backend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.server.stop();
    }

    // ---- helpers ----

    /** The next screen started, past the system's permission requests. */
    private Intent started() throws Exception {
        // Keeps taking started intents while they have no component, so only a real screen is
        // returned; fails if none starts within the 6-second wait.
        Intent next;
        do next = Screens.nextStarted(app, 6000);
        while (next != null && next.getComponent() == null);
        assertNotNull("no screen started", next);
        return next;
    }

    /**
     * The type T comes from the caller's assignment, so opening a different screen than expected
     * fails with a ClassCastException there.
     */
    private <T extends Activity> T next() throws Exception {
        return Screens.open(started());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The last ToastDialog shown. */
    private static ToastDialog toast() {
        // Scans every shown dialog and keeps the last ToastDialog, so an older message is passed
        // over once a newer one appears; fails the test if none was shown.
        ToastDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ToastDialog) last = (ToastDialog) d;
        assertNotNull("no message shown", last);
        return last;
    }

    private static String toastText() {
        return ((TextView) toast().findViewById(R.id.toast_txt)).getText().toString();
    }

    private static void tapToast() {
        // Clicking ly_toast dismisses the message and lets the screen go on, for example finishing
        // it before handBack or opening the pay password screen.
        toast().findViewById(R.id.ly_toast).performClick();
    }

    /** Hands the finished child's result back to the parent that started it. */
    private static void handBack(Activity parent, Intent request, Activity child) {
        // The child must already be finishing; its result code and intent reach the parent's
        // onActivityResult through the shadow, paired with the request intent that started it.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private Store.User user(String mobile) {
        return backend.server.store.userByMobile(mobile);
    }

    /** A balance change on the server's books, at the given time (epoch seconds). */
    private void credit(String mobile, double amount, String subject, long at) {
        // Changes both the stored balance and the transaction list, so the wallet's balance and
        // the bill list agree. For example, 88.5 on a new account records before 0 and after 88.5,
        // which the wallet then shows as ￥88.50.
        Store.User u = user(mobile);
        Store.Txn t = new Store.Txn();
        t.before_balance = u.balance;
        // The compound assignment updates u.balance and stores the new value as after_balance in
        // one step; a negative amount records a debit.
        t.after_balance = u.balance += amount;
        t.subject = t.remark = subject;
        // Epoch seconds are narrowed to int to fit created_at.
        t.created_at = (int) at;
        u.txns.add(t);
    }

    /** Signs in ("1" owner, "2" driver), optionally with a pay password set through the server, and opens Me. */
    private Activity me(String mobile, String userType, boolean payPassword) throws Exception {
        // Every account in these tests signs in with the password secret1.
        Activity home = Screens.startSignedIn(app, backend, mobile, "secret1", userType);
        // Sets the pay password through the server API instead of the screens. It requests a type
        // 5 code, sends back the code the store recorded for this mobile, then resets the password
        // to 654321, the value the card and withdrawal forms later type.
        if (payPassword) {
            String token = PrefsUtil.getString(app, "user", "token");
            backend.call("GET", "/get_valid_code?type=5", token);
            backend.call("POST", "/valid_code", token, "type", "5", "captcha", backend.server.store.lastCode("5", mobile));
            backend.call("POST", "/users/reset_pay_password", token, "pay_password", "654321");
        }
        // The Me tab has a different view id on the owner and driver home screens.
        click(home, userType.equals("1") ? R.id.main_my : R.id.main_wd);
        return next();
    }

    private WalletActivity wallet(String mobile, String userType, boolean payPassword) throws Exception {
        click(me(mobile, userType, payPassword), R.id.ly_wallet);
        WalletActivity wallet = next();
        // Lets the wallet's first replies arrive before callers read its views.
        Screens.settle(800);
        return wallet;
    }

    /** Picks the row'th entry of the CarPickerDialog the click opens. */
    private static void pick(Activity a, int id, int row) throws Exception {
        // The picker is taken as the latest dialog after the click, so no other dialog may appear
        // in between; the row is set directly on its NumberPicker and then confirmed.
        click(a, id);
        Screens.settle(1200);
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(row);
        picker.findViewById(R.id.confirm).performClick();
    }

    /** Opening area through BankAddressActivity: 江苏省 -> 南京市. */
    private void pickArea(Activity a, int id) throws Exception {
        click(a, id);
        Intent request = started();
        Activity area = Screens.open(request);
        ListView list = area.findViewById(R.id.listView);
        // Position 9 is picked first and then position 0 of the list, giving 江苏省 and 南京市 as the
        // later assertions show; handBack then requires the area screen to have finished.
        list.performItemClick(null, 9, 0);
        list.performItemClick(null, 0, 0);
        handBack(a, request, area);
    }

    /** Fills a card form: holder, number, the bank's row, 江苏省南京市, the SMS code and the pay password. */
    private void fillCard(Activity card, String mobile, String name, String number, int bankRow) throws Exception {
        type(card, R.id.et_bank_name, name);
        type(card, R.id.et_bank_num, number);
        // bankRow is the NumberPicker value: 1 gives 中国建设银行 and 0 gives 中国工商银行, as the assertions
        // in saveCard's and bindQuickPay's callers show.
        pick(card, R.id.rl_kaihuhang, bankRow);
        pickArea(card, R.id.rl_kaihudi);
        click(card, R.id.get_validation);
        Screens.settle(1000);
        // After the settle lets the send request finish, the code is read back as the store's last
        // type 4 code for this mobile.
        type(card, R.id.validation_code, backend.server.store.lastCode("4", mobile));
        type(card, R.id.et_pay_pwd, "654321");
    }

    /** Fills the card form (company account, 中国建设银行, 南京市) with the SMS code, saves it; returns the reply. */
    private String saveCard(AddBankCardActivity card, String mobile, String name) throws Exception {
        // Waits for the form's own replies before filling it; clicking cb_company first chooses
        // the company option, which a reopened saved card still shows as checked.
        Screens.settle(800);
        click(card, R.id.cb_company);
        fillCard(card, mobile, name, "6227002233445566", 1);
        click(card, R.id.btn_save);
        // Saving first opens a confirm dialog; its confirm button sends the request, and the reply
        // text is read from the last ToastDialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Screens.settle(1500);
        return toastText();
    }

    /**
     * Kept in fields so the test can later pass step 2's result back to step 1, which needs both
     * the parent and its original request.
     */
    private OwnerUpdatePayPwdActivity payPwdStep1;
    private Intent payPwdStep2Request;

    /** Me -> modify_pwd -> pay password: the SMS code of type 5 checked, then step 2 opens. */
    private OwnerUpdatePayPwd2Activity payPwdStep2(String mobile) throws Exception {
        click(me(mobile, "2", false), R.id.modify_pwd);
        click(next(), R.id.ly_pay_pwd);
        payPwdStep1 = next();
        click(payPwdStep1, R.id.tv_get_validation);
        Screens.settle(1000);
        type(payPwdStep1, R.id.et_validation_code, backend.server.store.lastCode("5", mobile));
        click(payPwdStep1, R.id.btn_next_step);
        payPwdStep2Request = started();
        return Screens.open(payPwdStep2Request);
    }

    /** The wallet of a user with a pay password and the given balance. */
    private WalletActivity walletWith(String mobile, String userType, double balance) throws Exception {
        Activity me = me(mobile, userType, true);
        // The credit is added after sign-in and dated one second before now, so the wallet opened
        // next shows it as the balance.
        credit(mobile, balance, "运费收入", System.currentTimeMillis() / 1000 - 1);
        click(me, R.id.ly_wallet);
        return next();
    }

    /**
     * Set by openWithdraw so that withdrawTo can pass the withdrawal result back to the wallet.
     */
    private Intent withdrawRequest;

    /** Wallet -> withdraw screen, once its replies have come. */
    private WithdrawDepositActivity openWithdraw(WalletActivity wallet) throws Exception {
        click(wallet, R.id.ly_withdrawdeposit);
        withdrawRequest = started();
        WithdrawDepositActivity withdraw = Screens.open(withdrawRequest);
        Screens.settle(1000);
        return withdraw;
    }

    /** Withdraws the amount with the pay password, confirms the message and hands the result to the wallet. */
    private void withdrawTo(WalletActivity wallet, WithdrawDepositActivity withdraw, String amount) throws Exception {
        type(withdraw, R.id.et_amount, amount);
        type(withdraw, R.id.et_pay_pwd, "654321");
        click(withdraw, R.id.btn_withdraw);
        Screens.settle(1000);
        assertEquals("提现申请已提交", toastText());
        tapToast();
        // Passing the result back lets the wallet show its new balance; the settle that follows
        // lets that reply arrive before the caller asserts it.
        handBack(wallet, withdrawRequest, withdraw);
        Screens.settle(1000);
    }

    /** Subject and amount of a bill row. */
    private static String row(ListView list, int position) {
        // Builds a new row view from the adapter instead of reading the list's children, which
        // need not be laid out; returns the subject, a space and the price, such as 奖励三 +30.00.
        View v = list.getAdapter().getView(position, null, list);
        return ((TextView) v.findViewById(R.id.tv_subject)).getText() + " " + ((TextView) v.findViewById(R.id.tv_price)).getText();
    }

    // ---- jobs ----

    @Test
    public void walletShowsBalanceAndSendsToPayPasswordSettingWhenNoneIsSet() throws Exception {
        // With no pay password, the withdraw button shows a message instead of opening the
        // withdrawal screen, and tapping the message opens the pay password screen.
        Activity me = me("13950000001", "2", false);
        credit("13950000001", 88.5, "注册奖励", System.currentTimeMillis() / 1000);
        click(me, R.id.ly_wallet);
        WalletActivity wallet = next();
        Screens.settle(1000);
        assertEquals("￥88.50", text(wallet, R.id.tv_user_price));
        click(wallet, R.id.ly_withdrawdeposit);
        Screens.settle(1000);
        assertEquals("您还没有设置支付密码，请先设置", toastText());
        tapToast();
        assertEquals(OwnerUpdatePayPwdActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void setsPayPasswordWithSmsCode() throws Exception {
        OwnerUpdatePayPwd2Activity step2 = payPwdStep2("13950000002");
        type(step2, R.id.et_pay_pwd, "135790");
        click(step2, R.id.btn_next_step);
        Screens.settle(1000);
        assertEquals("设置支付密码成功", toastText());
        // Step 2 finishes after its success message, and step 1 finishes once it receives that
        // result; the server then reports that a pay password is set.
        handBack(payPwdStep1, payPwdStep2Request, step2);
        assertTrue(payPwdStep1.isFinishing());
        assertTrue(backend.call("GET", "/users/have_pay_password", PrefsUtil.getString(app, "user", "token"))
                .contains("\"pay_password\":true"));
    }

    @Test
    public void payPasswordShorterThanSixIsRefused() throws Exception {
        OwnerUpdatePayPwd2Activity step2 = payPwdStep2("13950000003");
        // Five digits are refused on step 2, which stays open.
        type(step2, R.id.et_pay_pwd, "13579");
        click(step2, R.id.btn_next_step);
        Screens.settle(500);
        assertEquals("支付密码不能小于6位", toastText());
        assertFalse(step2.isFinishing());
    }

    @Test
    public void bindsBankAccountThenShowsItMasked() throws Exception {
        // The first visit saves the card. The second visit reads it back masked: 李四 shows as *四,
        // and the number ends in 5566 without its middle digits 2233.
        WalletActivity wallet = wallet("13950000004", "2", true);
        click(wallet, R.id.ly_yinghangka);
        AddBankCardActivity card = next();
        assertEquals("银行卡保存成功", saveCard(card, "13950000004", "李四"));
        tapToast();
        // isAdd is the extra the card screen returns to its caller after a successful save.
        assertEquals("1", shadowOf(card).getResultIntent().getStringExtra("isAdd"));
        Store.Bank bank = user("13950000004").bank;
        assertEquals("李四 6227002233445566 中国建设银行 江苏省南京市 12", bank.name + " " + bank.number + " "
                + bank.bankName + " " + bank.province + bank.city + " " + bank.accountType);
        click(wallet, R.id.ly_yinghangka);
        card = next();
        Screens.settle(1000);
        assertEquals("*四", text(card, R.id.et_bank_name));
        assertTrue(text(card, R.id.et_bank_num).endsWith("5566"));
        assertFalse(text(card, R.id.et_bank_num).contains("2233"));
        assertEquals("中国建设银行 江苏省南京市", text(card, R.id.tv_kaihuheng) + " " + text(card, R.id.tv_kaihudi));
        assertTrue(((RadioButton) card.findViewById(R.id.cb_company)).isChecked());
    }

    @Test
    public void nonChineseHolderNameIsRefused() throws Exception {
        // A Latin holder name is refused by the form, so no bank entry reaches the store.
        click(wallet("13950000005", "2", true), R.id.ly_yinghangka);
        assertEquals("持卡人姓名只能为中文", saveCard(next(), "13950000005", "Li Si"));
        assertNull(user("13950000005").bank);
    }

    @Test
    public void billsListTheMonthByPageWithRefreshAndOtherMonths() throws Exception {
        // Three credits this month, one second apart, plus one in another month. With pageSize 2,
        // the first page holds the two newest, newest first.
        String m = "13950000006";
        Activity me = me(m, "2", false);
        long now = System.currentTimeMillis() / 1000;
        credit(m, 10, "奖励一", now - 3);
        credit(m, 20, "奖励二", now - 2);
        credit(m, 30, "奖励三", now - 1);
        Calendar other = Calendar.getInstance();
        // back is false only in January, where going back would leave the year, so the test then
        // uses the next month and the opposite buttons.
        boolean back = other.get(Calendar.MONTH) > 0; // the buttons stay within this year
        other.add(Calendar.MONTH, back ? -1 : 1);
        credit(m, 5, "别月", other.getTimeInMillis() / 1000);
        backend.server.store.pageSize = 2;
        click(me, R.id.ly_wallet);
        click(next(), R.id.ly_zhangdanmingxi);
        BillDetialActivity bills = next();
        Screens.settle(1000);
        ListView list = bills.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("奖励三 +30.00", row(list, 0));
        // The list's scroll listener is read from its private field and called with
        // SCROLL_STATE_IDLE to load the next page, which adds the third and oldest entry.
        ReflectionHelpers.<AbsListView.OnScrollListener>getField(list, "mOnScrollListener")
                .onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Screens.settle(1000);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("奖励一 +10.00", row(list, 2));
        // A debit dated now becomes the newest transaction. The refresh listener, read from
        // SwipeRefreshLayout's private field, reloads the first page, so the count drops back to
        // the page size of 2.
        credit(m, -15, "提现", now);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(bills.findViewById(R.id.swipeLayout), "mListener")
                .onRefresh();
        Screens.settle(1000);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("提现 -15.00", row(list, 0));
        click(bills, back ? R.id.btn_last_month : R.id.btn_next_month);
        Screens.settle(1000);
        // The title is the year, 年, the month counted from 1, and 月; for example, Calendar month 2
        // is shown as 3月.
        assertEquals(other.get(Calendar.YEAR) + "年" + (other.get(Calendar.MONTH) + 1) + "月", text(bills, R.id.tv_time));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("别月 +5.00", row(list, 0));
        // Returning to the current month reloads its first page of two entries.
        click(bills, back ? R.id.btn_next_month : R.id.btn_last_month);
        Screens.settle(1000);
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void withdrawsToCardBoundOnTheWayAndWalletShowsIt() throws Exception {
        String m = "13950000007";
        // The user has 300 and no card yet, so the withdraw screen offers to add a card and its
        // button opens the card form first.
        WalletActivity wallet = walletWith(m, "2", 300);
        WithdrawDepositActivity withdraw = openWithdraw(wallet);
        assertEquals("可提现余额 ￥300.00 添加银行卡", text(withdraw, R.id.tv_balance) + " " + text(withdraw, R.id.tv_bank_card));
        click(withdraw, R.id.btn_withdraw);
        Intent cardRequest = started();
        AddBankCardActivity card = Screens.open(cardRequest);
        saveCard(card, m, "李四");
        tapToast();
        // Once the card form's result reaches it, the withdraw screen shows the bank name, the
        // number masked down to its last four digits, and the holder.
        handBack(withdraw, cardRequest, card);
        Screens.settle(1000);
        assertEquals("中国建设银行 **** **** **** 5566 李四", text(withdraw, R.id.tv_bank_card));
        withdrawTo(wallet, withdraw, "120");
        // 300 minus 120 leaves 180 once the result reaches the wallet, and the newest bill row is
        // the withdrawal debit.
        assertEquals("￥180.00", text(wallet, R.id.tv_user_price));
        click(wallet, R.id.ly_zhangdanmingxi);
        BillDetialActivity bills = next();
        Screens.settle(1000);
        assertEquals("提现 -120.00", row((ListView) bills.findViewById(R.id.listview), 0));
    }

    @Test
    public void ownerBindsQuickPayCardFromWithdrawalThenDeletesIt() throws Exception {
        // bankMobile is the phone number held by the bank, separate from the account mobile; its
        // code is looked up in the store under the type bank.
        String m = "13950000008", bankMobile = "13950000099";
        click(wallet(m, "1", true), R.id.ly_withdrawdeposit);
        WithdrawDepositActivity withdraw = next();
        click(withdraw, R.id.btn_withdraw);
        Intent request = started();
        OwnerBankCardActivity card = Screens.open(request);
        Screens.settle(800);
        click(card, R.id.tv_quick_payment_protocol);
        Activity agreement = next();
        Screens.settle(1000);
        assertTrue(text(agreement, R.id.zcxy).startsWith("快捷支付服务协议"));
        // Raising the agreement version while removing its text makes the next opening report
        // 配置不存在; putting revised text back lets it load.
        backend.server.store.configs.put("quick_payment_agreement_ver", "2");
        backend.server.store.configs.remove("quick_payment_agreement");
        click(card, R.id.tv_quick_payment_protocol);
        next();
        Screens.settle(1000);
        assertEquals("配置不存在", toastText());
        backend.server.store.configs.put("quick_payment_agreement", "快捷支付服务协议（修订）");
        click(card, R.id.tv_quick_payment_protocol);
        Activity renewed = next();
        Screens.settle(1000);
        assertEquals("快捷支付服务协议（修订）", text(renewed, R.id.zcxy));
        bindQuickPay(card, m, bankMobile);
        handBack(withdraw, request, card);
        Store.Bank bank = user(m).bank;
        // Quick pay also stores the id number and the bank mobile with the card and sets enable to
        // true.
        assertEquals("王五 6222021234567890 中国工商银行 江苏省南京市 11 320102199001011234 " + bankMobile + " true",
                bank.name + " " + bank.number + " " + bank.bankName + " " + bank.province + bank.city + " "
                        + bank.accountType + " " + bank.idNumber + " " + bank.mobile + " " + bank.enable);
        // The bound card is reopened from ly_bank_card and deleted, which removes the bank entry
        // from the store.
        click(withdraw, R.id.ly_bank_card);
        card = next();
        Screens.settle(1000);
        click(card, R.id.tv_del);
        Screens.settle(1500);
        assertEquals("删除成功", toastText());
        assertNull(user(m).bank);
    }

    @Test
    public void ownerWithdrawsToCardBoundForQuickPayOnTheWay() throws Exception {
        // Same flow as the driver's withdrawal, but through the owner's OwnerBankCardActivity and
        // a balance of 200: 200 minus 50 leaves 150.
        String m = "13950000009";
        WalletActivity wallet = walletWith(m, "1", 200);
        WithdrawDepositActivity withdraw = openWithdraw(wallet);
        click(withdraw, R.id.btn_withdraw);
        Intent request = started();
        OwnerBankCardActivity card = Screens.open(request);
        Screens.settle(800);
        bindQuickPay(card, m, "13950000098");
        handBack(withdraw, request, card);
        Screens.settle(1000);
        assertEquals("中国工商银行 **** **** **** 7890 王五", text(withdraw, R.id.tv_bank_card));
        withdrawTo(wallet, withdraw, "50");
        assertEquals("￥150.00", text(wallet, R.id.tv_user_price));
    }

    /** Fills the owner's card form (中国工商银行, 南京市) with quick pay on, binds it and confirms the message. */
    private void bindQuickPay(OwnerBankCardActivity card, String m, String bankMobile) throws Exception {
        // Row 0 gives 中国工商银行. After the common card fields, quick pay also needs the id number,
        // the bank mobile, that mobile's own SMS code stored under bank, and the terms checkbox
        // before saving.
        fillCard(card, m, "王五", "6222021234567890", 0);
        click(card, R.id.cb_open_payment);
        type(card, R.id.ed_id_num, "320102199001011234");
        type(card, R.id.ed_bank_mobile, bankMobile);
        click(card, R.id.tv_get_validation2);
        Screens.settle(1000);
        assertEquals("验证码已发送到银行预留手机", toastText());
        type(card, R.id.et_bank_validation_code, backend.server.store.lastCode("bank", bankMobile));
        click(card, R.id.cb_tiaokuan);
        click(card, R.id.btn_consent_save);
        Screens.settle(1000);
        assertEquals("快捷支付开通成功", toastText());
        tapToast();
    }
}
