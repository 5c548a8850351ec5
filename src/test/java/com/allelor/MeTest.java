/*
 * Covers the signed-in Me screen and the screens reached from it, against a stub backend whose
 * Store the tests read and write directly. Each test registers an account, may change its server
 * record before signing in through home, and then follows started screens with next. next skips
 * permission-request intents and keeps the last intent in started, so a child screen's result can
 * be passed back with receiveResult. The assertions check both what the UI shows and what the
 * Store holds afterwards. Helpers seed finished trips, build noisy JPEG files, and drive picker,
 * photo and gallery dialogs.
 */
package com.allelor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.allelor.Model.Waybill;
import com.allelor.ui.BoarduserActivity;
import com.allelor.ui.CheckProvinceActivity;
import com.allelor.ui.ExcelActivity;
import com.allelor.ui.HuoyuanDetailsActivity;
import com.allelor.ui.ImageShower;
import com.allelor.ui.MeActivity;
import com.allelor.ui.MessageActivity;
import com.allelor.ui.MyPointsActivity;
import com.allelor.ui.ShareActivity;
import com.allelor.ui.ShareRuleActivity;
import com.allelor.ui.owner.OwnerBaseInfoActivity;
import com.allelor.ui.owner.OwnerUndefinedOrderActivity;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.BoarduserPhotoDialog;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.kankan.wheel.widget.WheelView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import stubserver.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Me screen, driver qualification, owner profile, messages, invite and share, points, statistics. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {
    /**
     * One password for every account registered in these tests, used both for registering and for
     * signing in again through token.
     */
    private static final String PWD = "secret9";
    private Backend backend;
    private Store store;
    private Application app;

    @Before
    public void setUp() {
        backend = new Backend();
        // Shortcut to the server's in-memory data, which tests change before a screen loads and
        // inspect after it saves.
        store = backend.server.store;
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.server.stop();
    }

    // ---- helpers

    /** Registers ("1" owner, "2" driver), lets the test set the account's server state, and signs in. */
    private Activity home(String mobile, String type, Consumer<Store.User> state) throws Exception {
        // The state callback runs after registration and before sign-in, so the app's first
        // replies already reflect what the test set.
        backend.register(mobile, PWD, type);
        state.accept(store.userByMobile(mobile));
        return Screens.startSignedIn(app, backend, mobile, PWD, type);
    }

    /** The Me screen, opened from the home screen's "me" entry, with its replies in. */
    private MeActivity me(String mobile, String type, Consumer<Store.User> state) throws Exception {
        Activity home = home(mobile, type, state);
        // Owners ("1") and drivers ("2") have different home screens, each with its own id for the
        // Me entry.
        home.findViewById(type.equals("1") ? R.id.main_my : R.id.main_wd).performClick();
        MeActivity me = next(home);
        // Lets the Me screen's profile replies arrive before the caller asserts on them.
        Screens.settle(800);
        return me;
    }

    /**
     * The intent from the latest next call. Tests copy it right away when they need to return a
     * child screen's result to its parent.
     */
    private Intent started;

    /** The next activity started, past the home screens' permission requests. */
    private Intent nextStarted(long millis) throws InterruptedException {
        Intent i;
        // Keeps pulling intents while they are permission requests. A null result on timeout ends
        // the loop and is returned as is.
        do i = Screens.nextStarted(app, millis);
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()));
        return i;
    }

    /** Opens the next started activity (the intent stays in `started`, for handing results back). */
    private <T extends Activity> T next(Activity from) throws Exception {
        // Waits up to 5 s; failing with the source screen's name shows which tap started nothing.
        started = nextStarted(5000);
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), started);
        return Screens.open(started);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, without key events.
     */
    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Assumes the latest dialog is a toast. If it is not, findViewById returns null and the cast
     * fails.
     */
    private static String toast() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.toast_txt)).getText().toString();
    }

    /**
     * Signs in again and returns the token from the reply; the app's own saved session is left
     * alone.
     */
    private String token(String mobile) throws Exception {
        String reply = backend.call("POST", "/sign_in", null, "mobile", mobile, "password", PWD);
        return JsonParser.parseString(reply).getAsJsonObject().get("token").getAsString();
    }

    /** A waybill the owner publishes through the server (drivers get "NewWaybill" messages). */
    private int publish(String ownerToken) throws Exception {
        // Every publish uses the same route and weight, with a fixed price type.
        backend.call("POST", "/waybills", ownerToken, "product_type_id", "1", "province", "江苏省", "city", "南京市",
                "street", "中山路1号", "to_province", "上海市", "to_city", "上海市", "to_street", "南京路2号",
                "weight", "5000", "price_type", "1", "original_price", "800");
        // The newest id is the highest key in the waybill map.
        return store.waybills.keySet().stream().mapToInt(Integer::intValue).max().getAsInt();
    }

    /** A finished trip of this driver, with the points the owner's confirmation gives. */
    private void finished(Store.User driver, int id) {
        // Writes the trip straight into the store instead of going through the owner-confirmation
        // endpoints.
        Store.Waybill w = new Store.Waybill();
        w.id = id;
        w.driver_id = driver.id;
        w.status = 39998;
        // confirm_at rises with the id, so 912 is confirmed after 911 and comes first in the
        // newest-first points list.
        w.confirm_at = 1700000000 + id;
        w.waybill_release_point = 10;
        w.transaction_price = "300.00";
        store.waybills.put(id, w);
        // Keeps the user's total in step with the trip: each call adds 10, so two calls give the
        // 20 points the tests expect.
        driver.points += 10;
    }

    /** Picker dialogs (CarPickerDialog): open, wait for the list, choose a row, confirm. */
    private void pick(Activity form, int rowId, int index) throws Exception {
        form.findViewById(rowId).performClick();
        // Waits for the picker's list reply before choosing, otherwise the NumberPicker would not
        // yet hold the rows.
        Screens.settle(800);
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.numberPicker)).setValue(index);
        d.findViewById(R.id.confirm).performClick();
    }

    /** A photo slot: its button opens BoarduserPhotoDialog, "select" opens the gallery, which returns the file. */
    private void photo(BoarduserActivity form, int buttonId, File image) throws Exception {
        form.findViewById(buttonId).performClick();
        // The photo button starts BoarduserPhotoDialog as an activity; its intent is kept so the
        // dialog's result can go back to the form.
        BoarduserPhotoDialog dialog = next(form);
        Intent toDialog = started;
        dialog.findViewById(R.id.menu_selectPhoto).performClick();
        Intent gallery = nextStarted(2000);
        // The gallery's reply points at the local file; receiving it must make the dialog finish.
        shadowOf(dialog).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(dialog.isFinishing());
        // Passes on whatever result code and intent the dialog set, as the system would on return.
        shadowOf(form).receiveResult(toDialog, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    /** A camera-sized JPEG (noise, so it stays above the 500 KB the driving licence check looks at). */
    private static File jpeg(String name) throws Exception {
        // At 1200 by 900 of random pixels the JPEG compresses poorly, and seed 9 gives the same
        // image in every run.
        BufferedImage img = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(9);
        for (int y = 0; y < img.getHeight(); y++) for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, random.nextInt());
        // Written to the app's cache dir so the gallery Uri points at a real file.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /**
     * Fetches raw bytes over HTTP; used for served photos and the statistics page.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    // ---- the Me screen

    @Test
    public void meScreenShowsProfileAndGradeAndDialsService() throws Exception {
        // Two ratings of 4.0 and 5.0 average to 4.5, audit 1 means certified, and two finished
        // trips give 20 points and 2 orders.
        MeActivity me = me("13940000001", "2", u -> {
            u.name = "张师傅";
            u.vehicle = new Store.Vehicle();
            u.vehicle.id = 900;
            u.vehicle.plate = "苏A12345";
            u.ratings.add(4.0);
            u.ratings.add(5.0);
            store.setAudit(u, 1);
            finished(u, 901);
            finished(u, 902);
        });
        assertEquals("张师傅", text(me, R.id.user_name));
        assertEquals("苏A12345", text(me, R.id.tv_vehicle_plate));
        // The mobile is shown with its middle four digits masked.
        assertEquals("139****0001", text(me, R.id.tv_user_mobile));
        assertEquals("(已认证)", text(me, R.id.tv_renzhen));
        assertEquals("20分", text(me, R.id.tv_user_point));
        assertEquals("2单", text(me, R.id.tv_user_order_num));
        assertEquals("4.5分", text(me, R.id.tv_user_score));
        // The statistics entry stays hidden for an ordinary driver; the staff test shows it
        // appearing.
        assertEquals(View.GONE, me.findViewById(R.id.ly_biaoge).getVisibility());

        me.findViewById(R.id.kf).performClick();
        Dialog dial = ShadowDialog.getLatestDialog();
        // The number shown and dialled must be the store's service phone, not one held in the app.
        assertEquals(store.servicePhone, ((TextView) dial.findViewById(R.id.phone_number)).getText().toString());
        dial.findViewById(R.id.confirm).performClick();
        Intent call = nextStarted(1000);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:" + store.servicePhone, call.getDataString());
    }

    // ---- driver qualification

    @Test
    public void driverQualificationIsUploadedStoredServedAndAudited() throws Exception {
        // No state is set, so the driver starts uncertified with no vehicle.
        MeActivity me = me("13940000002", "2", u -> {});
        assertEquals("(未认证)", text(me, R.id.tv_renzhen));
        me.findViewById(R.id.base_info).performClick();
        BoarduserActivity form = next(me);
        // Kept to return the form's result to the Me screen once the form closes.
        Intent toForm = started;
        type(form, R.id.et_real_name, "李四");
        type(form, R.id.et_id_card, "320102199001011234");
        type(form, R.id.et_licence, "苏A88888");
        type(form, R.id.et_weight, "10");
        type(form, R.id.et_size, "40");
        // Chooses row 2 of the vehicle type picker and row 1 of the model picker. The server later
        // stores type id 3 and category id 2 for these choices.
        pick(form, R.id.ly_vehicle_type, 2);
        pick(form, R.id.ly_vehicle_model, 1);
        assertEquals("9.6米厢式车", text(form, R.id.tv_vehicle_type));
        assertEquals("冷藏车", text(form, R.id.tv_vehicle_model));

        form.findViewById(R.id.rl_vehicle_dom).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        ((WheelView) date.findViewById(R.id.year)).setCurrentItem(2020 - 1980);
        date.findViewById(R.id.confirm).performClick();
        assertTrue(text(form, R.id.tv_vehicle_dom).startsWith("2020-"));

        form.findViewById(R.id.rl_station).performClick();
        CheckProvinceActivity station = next(form);
        Intent toStation = started;
        // For each level the row whose item equals the place name is clicked. For the final null
        // entry the search is skipped and row 0 is clicked.
        for (String place : new String[] {"江苏省", "南京市", null}) {
            ListView list = station.findViewById(R.id.listView);
            int row = 0;
            while (place != null && !place.equals(list.getItemAtPosition(row))) row++;
            list.performItemClick(null, row, row);
        }
        // Returns the station picker's result so the form shows the chosen province and city.
        shadowOf(form).receiveResult(toStation, shadowOf(station).getResultCode(), shadowOf(station).getResultIntent());

        File licence = jpeg("licence"), hand = jpeg("hand");
        photo(form, R.id.btn_driving_licence, licence);
        photo(form, R.id.btn_hand_photo, hand);
        ((CheckBox) form.findViewById(R.id.cb_tiaokuan)).setChecked(true);
        form.findViewById(R.id.btn_next_step).performClick();
        // Allows time for the form and both photos to upload.
        Screens.settle(2000);
        assertEquals("上传成功", toast());

        Store.User u = store.userByMobile("13940000002");
        assertEquals("李四", u.name);
        assertEquals(3, u.vehicle.typeId); // the category no longer overwrites the vehicle type
        assertEquals(2, u.vehicle.categoryId);
        assertEquals("江苏省南京市", u.vehicle.station);
        assertEquals(1, u.audit);
        assertNotNull(u.images[1]);
        // The image paths in the store are relative to the backend URL; a first byte of 0xFF is
        // the start of a JPEG.
        byte[] served = get(backend.url() + u.images[4]);
        assertTrue(served.length > 0 && served[0] == (byte) 0xFF); // a JPEG
        // the rewrite keeps the saved account, so the next start signs in by itself
        assertEquals("13940000002", PrefsUtil.getString(app, "user", "user_name"));
        assertEquals(PWD, PrefsUtil.getString(app, "user", "user_pwd"));

        // Tapping the success toast closes the form, and its result is then passed back to Me,
        // which must refresh its header.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_toast).performClick();
        assertTrue(form.isFinishing());
        shadowOf(me).receiveResult(toForm, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("(已认证)", text(me, R.id.tv_renzhen));
        assertEquals("李四", text(me, R.id.user_name));
        assertEquals("苏A88888", text(me, R.id.tv_vehicle_plate));

        // Again: name and ID card are locked once audited, the photos come from the server.
        me.findViewById(R.id.base_info).performClick();
        BoarduserActivity again = next(me);
        Screens.settle(2000);
        assertFalse(again.findViewById(R.id.et_real_name).isEnabled());
        assertFalse(again.findViewById(R.id.et_id_card).isEnabled());
        String licenceUrl = backend.url() + u.images[4];
        // The licence URL must be in ImageLoader's memory cache, which shows the photo was fetched
        // from the server.
        List<Bitmap> loaded = MemoryCacheUtils.findCachedBitmapsForImageUri(licenceUrl, ImageLoader.getInstance().getMemoryCache());
        assertFalse("licence photo not loaded from the server", loaded.isEmpty());
        // tapping a photo opens its preview
        again.findViewById(R.id.iv_driving_licence).performClick();
        Intent preview = nextStarted(1000);
        assertEquals(ImageShower.class.getName(), preview.getComponent().getClassName());
        // The preview gets the list of photo URLs plus the position "p"; the entry at that
        // position must be the licence URL.
        assertEquals(licenceUrl, ((List<?>) preview.getSerializableExtra("list")).get(preview.getIntExtra("p", -1)));
    }

    @Test
    public void qualificationRefusesANameThatIsNotChinese() throws Exception {
        MeActivity me = me("13940000003", "2", u -> {});
        me.findViewById(R.id.base_info).performClick();
        BoarduserActivity form = next(me);
        // A Latin-letter name is rejected on the device, and after a short settle the store still
        // has no vehicle for this user.
        type(form, R.id.et_real_name, "Tom");
        type(form, R.id.et_id_card, "320102199001011234");
        type(form, R.id.et_licence, "苏A88888");
        form.findViewById(R.id.btn_next_step).performClick();
        assertEquals("姓名只能为中文", toast());
        Screens.settle(500);
        assertNull(store.userByMobile("13940000003").vehicle);
    }

    // ---- owner profile

    @Test
    public void auditedOwnerConfirmsAndProfileIsSavedToServerAndPrefs() throws Exception {
        // An owner that is already audited, so editing the profile must ask for confirmation
        // first.
        MeActivity me = me("13940000004", "1", u -> {
            u.name = "王老板";
            u.idCard = "320102198001011234";
            store.setAudit(u, 1);
        });
        me.findViewById(R.id.ly_my_point).performClick(); // points are for drivers only
        // Nothing may start within 300 ms of tapping the points entry.
        assertNull(nextStarted(300));
        me.findViewById(R.id.base_info).performClick();
        OwnerBaseInfoActivity info = next(me);
        assertEquals("王老板", text(info, R.id.et_real_name));
        type(info, R.id.et_position, "经理");
        type(info, R.id.et_address, "中山路8号");
        type(info, R.id.et_zip, "210000");
        // Editing an audited profile shows a confirmation dialog, and only confirming it saves.
        info.findViewById(R.id.edit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("一旦修改将重新审核", ((TextView) confirm.findViewById(R.id.text)).getText().toString());
        confirm.findViewById(R.id.confirm).performClick();
        Screens.settle(1500);
        assertEquals("保存成功", toast());
        Store.User u = store.userByMobile("13940000004");
        assertEquals("经理", u.title);
        assertEquals("中山路8号", u.street);
        // The saved fields are written to the "user" preferences as well as to the server.
        assertEquals("经理", PrefsUtil.getString(app, "user", "title"));
        assertEquals("210000", PrefsUtil.getString(app, "user", "zip"));
    }

    // ---- messages

    @Test
    public void driverReadsNewWaybillMessageAndOpensTheCargo() throws Exception {
        // The owner is registered without signing in; only the driver runs the app.
        backend.register("13940000005", PWD, "1");
        Activity home = home("13940000006", "2", u -> {});
        // Published after the driver signs in, so the driver's message list holds exactly one
        // NewWaybill message.
        int waybill = publish(token("13940000005"));
        home.findViewById(R.id.userMessage).performClick();
        MessageActivity messages = next(home);
        Screens.settle(1000);
        assertEquals("未读消息共计1条", text(messages, R.id.count));
        ListView list = messages.findViewById(R.id.message_list);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(null, 0, 0);
        Intent detail = nextStarted(3000);
        assertEquals(HuoyuanDetailsActivity.class.getName(), detail.getComponent().getClassName());
        // The details intent carries the waybill itself as a Serializable extra, and tapping the
        // message also marks it read on the server.
        assertEquals(waybill, ((Waybill) detail.getSerializableExtra("plans_details")).getId());
        assertTrue(store.messages.get(0).read);
        Screens.settle(500);
        assertEquals("未读消息共计0条", text(messages, R.id.count));
    }

    @Test
    public void messageTappedWhileTheServerIsUnreachableSaysTheWaybillCantBeOpened() throws Exception {
        backend.register("13940000015", PWD, "1");
        Activity home = home("13940000016", "2", u -> {});
        publish(token("13940000015"));
        home.findViewById(R.id.userMessage).performClick();
        MessageActivity messages = next(home);
        Screens.settle(1000);
        // Stopping the server after the list has loaded makes both requests triggered by the tap
        // fail.
        backend.server.stop();
        ((ListView) messages.findViewById(R.id.message_list)).performItemClick(null, 0, 0);
        Screens.settle(1500);
        // one reply for marking it read, one for opening its waybill
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.findViewById(R.id.toast_txt) != null
                && "网络异常访问失败".equals(((TextView) d.findViewById(R.id.toast_txt)).getText().toString())));
    }

    @Test
    public void ownerRefreshesMarksAllReadAndOpensTheReservedWaybill() throws Exception {
        // Two drivers and a signed-in owner. Only the first reserve is made before the messages
        // screen opens.
        backend.register("13940000007", PWD, "2");
        backend.register("13940000008", PWD, "2");
        Activity home = home("13940000009", "1", u -> {});
        String owner = token("13940000009");
        int first = publish(owner), second = publish(owner);
        backend.call("POST", "/reserve_order/" + first, token("13940000007"));
        home.findViewById(R.id.userMessage).performClick();
        MessageActivity messages = next(home);
        Screens.settle(1000);
        assertEquals("未读消息共计1条", text(messages, R.id.count));

        // This reserve happens after the list has loaded, so it appears only after a refresh.
        backend.call("POST", "/reserve_order/" + second, token("13940000008"));
        SwipeRefreshLayout swipe = messages.findViewById(R.id.swipeLayout);
        // The refresh listener is called directly instead of simulating a pull. The private field
        // is read by reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener"); // the pull gesture's end
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Screens.settle(1000);
        assertEquals("未读消息共计2条", text(messages, R.id.count));

        messages.findViewById(R.id.all_read).performClick();
        Screens.settle(1000);
        assertEquals("未读消息共计0条", text(messages, R.id.count));
        // Every message for this owner must be marked read on the server.
        assertTrue(store.messages.stream().filter(m -> m.user_id == store.userByMobile("13940000009").id).allMatch(m -> m.read));

        ListView list = messages.findViewById(R.id.message_list);
        list.performItemClick(null, 1, 1); // newest first: the first waybill's reserve is the second row
        Intent detail = nextStarted(3000);
        assertEquals(OwnerUndefinedOrderActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(first, ((Waybill) detail.getSerializableExtra("waybill")).getId());
    }

    // ---- invite and share

    @Test
    public void shareShowsReferralAndSharesLinkBySmsAndQrCode() throws Exception {
        MeActivity me = me("13940000010", "2", u -> {});
        // A second driver registers with this referral code, using the captcha the store recorded
        // for that mobile, so the share screen must count one referral.
        String code = store.userByMobile("13940000010").referenceCode;
        backend.call("POST", "/get_mobile_captcha", null, "mobile", "13940000011", "type", "1");
        backend.call("POST", "/users", null, "mobile", "13940000011", "password", PWD, "user_type", "2",
                "captcha", store.lastSms.get("13940000011"), "reference_code", code);
        me.findViewById(R.id.ly_yaoqing).performClick();
        ShareActivity share = next(me);
        Screens.settle(1000);
        assertEquals("邀请码 " + code, text(share, R.id.tv_yaoqing));
        assertEquals("已成功推荐1人", text(share, R.id.tv_share_num));
        assertTrue(text(share, R.id.tv_amount).contains(store.referralAmount + "元"));
        // The invite link is built from the backend URL and the code; the QR code and the SMS must
        // both carry exactly this text.
        String link = backend.url() + "/wechat/index#/?_k=cra65q?reference_code=" + code;

        share.findViewById(R.id.ly_qrcode).performClick();
        // The QR bitmap is read from the dialog's image and decoded with ZXing to get its text
        // back.
        Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(link, new QRCodeReader().decode(image).getText());

        AtomicReference<HashMap<String, Object>> sms = new AtomicReference<>();
        // The SDK is initialised before its platform is fetched, and the listener records the
        // result of the SMS share.
        ShareSDK.initSDK(app);
        ShareSDK.getPlatform("ShortMessage").setPlatformActionListener(new PlatformActionListener() {
            public void onComplete(Platform p, int action, HashMap<String, Object> res) { sms.set(res); }
            public void onError(Platform p, int action, Throwable t) {}
            public void onCancel(Platform p, int action) {}
        });
        share.findViewById(R.id.btn_more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_short_message).performClick();
        Screens.settle(300);
        // The shared text must end with a line holding only the link.
        assertTrue(((String) sms.get().get("text")).endsWith("\n" + link));
    }

    @Test
    public void shareRulesAreShownAndCachedByVersion() throws Exception {
        MeActivity me = me("13940000012", "2", u -> {});
        me.findViewById(R.id.ly_yaoqing).performClick();
        ShareActivity share = next(me);
        String rules = store.configs.get("driver_invitation_reward_rules");
        // Visit 0 shows the server's rules. Visit 1 changes the text but keeps the version, so the
        // cached text stays. Visit 2 bumps the version to "2" and the new text appears.
        String[] expected = {rules, rules, "新规则"};
        for (int visit = 0; visit < 3; visit++) {
            if (visit == 1) store.configs.put("driver_invitation_reward_rules", "新规则"); // same version: the cached text
            if (visit == 2) store.configs.put("driver_invitation_reward_rules_ver", "2");
            share.findViewById(R.id.tv3).performClick();
            ShareRuleActivity page = next(share);
            Screens.settle(1000);
            assertEquals(expected[visit], text(page, R.id.zcxy));
        }
    }

    // ---- points

    @Test
    public void driverPointsShowTotalAndPerWaybillRows() throws Exception {
        MeActivity me = me("13940000013", "2", u -> {
            // Two finished trips give 20 points. Row 0 is 912 because its confirm_at is later.
            finished(u, 911);
            finished(u, 912);
        });
        me.findViewById(R.id.ly_my_point).performClick();
        MyPointsActivity points = next(me);
        Screens.settle(1000);
        assertEquals("20分", text(points, R.id.tv_points));
        ListView list = points.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("912", ((TextView) row.findViewById(R.id.waybill_id)).getText().toString());
        assertEquals("+10", ((TextView) row.findViewById(R.id.tv_point)).getText().toString());
    }

    // ---- statistics

    @Test
    public void staffOpensStatisticsPageServedFromServerFigures() throws Exception {
        MeActivity me = me("13940000014", "2", u -> {
            // The Staff user type makes the statistics entry visible.
            u.userType = "Staff";
            finished(u, 921);
        });
        assertEquals(View.VISIBLE, me.findViewById(R.id.ly_biaoge).getVisibility());
        me.findViewById(R.id.ly_biaoge).performClick();
        ExcelActivity excel = next(me);
        String url = shadowOf((WebView) excel.findViewById(R.id.webView)).getLastLoadedUrl();
        // The page URL carries the token saved in the "user" preferences at sign-in.
        assertEquals(backend.url() + "/api/v2/wx/statistic?token=" + PrefsUtil.getString(app, "user", "token"), url);
        String page = new String(get(url), "UTF-8");
        // The page is built from store figures: one finished waybill with a transaction price of
        // 300.00.
        assertTrue(page, page.contains("<td>已完成运单</td><td>1</td>"));
        assertTrue(page, page.contains("<td>成交金额(元)</td><td>300.00</td>"));
    }
}
