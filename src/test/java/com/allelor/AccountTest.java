/*
 * Robolectric tests that drive the app's account screens against a Backend created for each test.
 * setUp passes the Backend's address to Screens.pointAt, and tearDown stops its server. Each step
 * types into fields or taps a view, then waits with next or outcome for either a started screen or
 * a ToastDialog. The checks cover the message text, stored preferences and the server's store.
 * What a real user would get outside the app is supplied directly: a vehicle is saved through the
 * server's API, SMS codes are read from the store's lastSms, and a QR code is fed to the scanner
 * as a synthetic camera frame.
 */
package com.allelor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.allelor.service.SubmitAddressService;
import com.allelor.service.UpdateService;
import com.allelor.ui.AlterServerActivity;
import com.allelor.ui.LoginActivity;
import com.allelor.ui.MainActivity;
import com.allelor.ui.owner.OwnerMainActivity;
import com.allelor.util.PrefsUtil;
import com.allelor.util.ToastDialog;
import com.allelor.widget.UpdateDialog;
import com.allelor.zxing.activity.CaptureActivity;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import cn.jpush.android.api.JPushInterface;
import stubserver.Store;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The account jobs: log in, register, reset and change password, change mobile, log out, server switch, push settings, update. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Backend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
        Screens.pointAt(app, backend.url());
    }

    @After
    public void tearDown() {
        // Each test builds its own Backend, so its server is stopped after every test.
        backend.server.stop();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** A tap on a view; a permission the tap asks for is granted, as the user would in the system's prompt. */
    private static void tap(Activity a, int id) {
        // The request seen before the tap is remembered. Only a different request object
        // afterwards counts as new, so one left over from an earlier tap is not answered again.
        ShadowActivity.PermissionsRequest before = shadowOf(a).getLastRequestedPermission();
        // Dialogs from earlier steps are forgotten. outcome then stops only on a ToastDialog that
        // this tap produced.
        ShadowDialog.reset();
        a.findViewById(id).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        if (asked != null && asked != before) {
            // Permissions are granted before the result callback runs, so code that checks the
            // permission again there finds it held. The new int array holds 0, PERMISSION_GRANTED,
            // for each permission.
            shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
            a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
    }

    /** The next screen started within ms, past the system's permission prompts (answered in tap). */
    private Intent next(long ms) throws InterruptedException {
        // The loop polls in 40 ms slices until the deadline. A started intent with no component is
        // skipped and polling goes on.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Intent next = Screens.nextStarted(app, 40);
            if (next != null && next.getComponent() != null) return next;
        }
        return null;
    }

    /** Idles until a screen is started (returned) or a message is shown (null; its text is shown()). */
    private Intent outcome() throws InterruptedException {
        // The wait gives up after 8 seconds. A started screen is checked before a message, so when
        // a step both shows a message and opens a screen, the screen is returned and shown() can
        // still read the message.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            Intent next = next(40);
            if (next != null) return next;
            if (ShadowDialog.getLatestDialog() instanceof ToastDialog) return null;
        }
        throw new AssertionError("neither a screen nor a message");
    }

    private static String shown() {
        // This reads the latest dialog's toast_txt. It is meant for use after outcome or a tap has
        // produced a ToastDialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.toast_txt)).getText().toString();
    }

    private static String name(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private <T extends Activity> T openFrom(Activity a, int id) throws Exception {
        tap(a, id);
        // The test waits up to 3 seconds for the screen the tap starts and hands its intent to
        // Screens.open.
        return Screens.open(next(3000));
    }

    /** The login screen filled in and sent; the screen it opens, or null with a message shown. */
    private Intent logIn(Activity login, String mobile, String password) throws Exception {
        type(login, R.id.user_name, mobile);
        type(login, R.id.pwd, password);
        tap(login, R.id.login_btn);
        return outcome();
    }

    private Intent logIn(String mobile, String password) throws Exception {
        return logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), mobile, password);
    }

    /** Quick taps until the hidden gesture has counted four (the first tap may only start the count). */
    private static void quickTaps(Activity a, int id) {
        for (int i = 0; i < 5; i++) a.findViewById(id).performClick();
    }

    private Activity me(Activity home) throws Exception {
        // The "me" tab has the id main_wd on MainActivity and main_my on any other home screen.
        return openFrom(home, home instanceof MainActivity ? R.id.main_wd : R.id.main_my);
    }

    /** A vehicle on the driver's profile, saved through the server's profile endpoint. */
    private void addVehicle(String mobile, String password) throws Exception {
        // Signs in over the server's API to get a token, then saves a plate and vehicle type 1
        // under it. The driver login test expects that plate in the app's stored "vehicle_plate".
        String token = JsonParser.parseString(backend.call("POST", "/sign_in", null, "mobile", mobile,
                "password", password)).getAsJsonObject().get("token").getAsString();
        backend.call("POST", "/users/update", token, "name", "张三", "license_plate", "京A12345", "vehicle_type_id", "1");
    }

    private boolean uploadStarted() {
        // Started services are matched by action string, not by component.
        return shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> "com.allelor.service.SubmitAddressService".equals(i.getAction()));
    }

    @Test
    public void driverWithVehicleLogsInToMainScreenAndStartsUpload() throws Exception {
        // User type "2" lands on MainActivity and "1" on OwnerMainActivity, as the two login tests
        // show.
        backend.register("13900000001", "secret1", "2");
        addVehicle("13900000001", "secret1");
        assertEquals(MainActivity.class.getName(), name(logIn("13900000001", "secret1")));
        assertTrue(uploadStarted());
        assertFalse(PrefsUtil.getString(app, "user", "token").isEmpty());
        assertEquals("京A12345", PrefsUtil.getString(app, "user", "vehicle_plate"));
        assertFalse(JPushInterface.isPushStopped(app));
    }

    @Test
    public void ownerLogsInToOwnerScreen() throws Exception {
        backend.register("13900000002", "secret2", "1");
        assertEquals(OwnerMainActivity.class.getName(), name(logIn("13900000002", "secret2")));
        assertEquals("Owner", PrefsUtil.getString(app, "user", "user_type"));
    }

    @Test
    public void logInWithEmptyPasswordShowsMessage() throws Exception {
        // No account exists for this number, and the message asserted is the empty-field one, not
        // the server's wrong-password text.
        assertNull(logIn("13900000003", ""));
        assertEquals("账号密码不能为空！", shown());
    }

    @Test
    public void logInWithWrongPasswordShowsServerMessage() throws Exception {
        backend.register("13900000004", "secret4", "2");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(logIn(login, "13900000004", "wrong4"));
        assertEquals("手机号或密码错误", shown());
        // A refused login also clears the password field.
        assertEquals("", ((EditText) login.findViewById(R.id.pwd)).getText().toString());
    }

    @Test
    public void registerOwnerWithReferralThenLogIn() throws Exception {
        backend.register("13900000010", "secret0", "2");
        // The referrer's code and id are read from the server's store, both to fill the referral
        // field and to check the saved link.
        Store.User referrer = backend.server.store.userByMobile("13900000010");
        Activity reg = openFrom(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.new_user);
        type(reg, R.id.user_name, "13900000011");
        tap(reg, R.id.get_validation);
        // A null outcome means a message was shown and no screen was opened.
        assertNull(outcome());
        assertEquals("验证码已发送，请注意查收", shown());
        // Owner is chosen before the agreement opens, and the agreement must then show the owner
        // text zcxy_hz.
        tap(reg, R.id.owner);
        Activity agreement = openFrom(reg, R.id.registered_agreement);
        assertEquals(app.getString(R.string.zcxy_hz), ((TextView) agreement.findViewById(R.id.zcxy)).getText().toString());
        // The code is taken from the store's record of the last SMS sent to this number.
        type(reg, R.id.validation_code, backend.server.store.lastSms.get("13900000011"));
        type(reg, R.id.pwd, "secret1");
        type(reg, R.id.et_pwdtwo, "secret1");
        type(reg, R.id.et_yaoqingma, referrer.referenceCode);
        tap(reg, R.id.registered);
        assertNull(outcome());
        assertEquals("注册成功", shown());
        // Tapping the success message is what closes the register screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_toast).performClick();
        assertTrue(reg.isFinishing());
        Store.User user = backend.server.store.userByMobile("13900000011");
        assertEquals("Owner", user.userType);
        assertEquals(referrer.id, user.referrer);
        assertEquals(OwnerMainActivity.class.getName(), name(logIn("13900000011", "secret1")));
    }

    @Test
    public void referralCodeIsScannedFromQrCode() throws Exception {
        Activity reg = openFrom(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.new_user);
        tap(reg, R.id.iv_saomao);
        Intent scan = next(3000);
        assertEquals(CaptureActivity.class.getName(), name(scan));
        Activity capture = Screens.open(scan);
        SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
        // Robolectric has no real surface, so every callback on the fake holder is told the
        // surface exists. That is what opens the shadow camera in CaptureActivity.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(preview.getHolder());
        // The activity's private camera field is read by reflection so a frame can be pushed
        // through its preview callback.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        // The encoded text ends in reference_code=AB12CD. The register screen must extract exactly
        // that value from the scanned text.
        shadowOf(camera).invokePreviewCallback(qrFrame(backend.url() + "/wechat/index#/?_k=cra65q?reference_code=AB12CD", 640, 480));
        // Decoding runs on a worker thread and posts back to the UI thread. The test settles in 20
        // ms steps, up to 200 times, until onDecoded finishes the scanner.
        for (int i = 0; i < 200 && !capture.isFinishing(); i++) Screens.settle(20);
        // The scanner's result intent is delivered to the register screen by hand, as a return
        // from the started activity.
        shadowOf(reg).receiveResult(scan, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        assertEquals("AB12CD", ((EditText) reg.findViewById(R.id.et_yaoqingma)).getText().toString());
    }

    /** A camera preview frame (NV21) that shows the QR code of text. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
        // NV21 holds a full luminance plane of width*height bytes, then width*height/2 bytes of
        // chroma. 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // 128 is neutral chroma. The luminance part is overwritten next anyway.
        Arrays.fill(frame, (byte) 128);
        // Dark modules are written as 0 and light ones as 255 in the luminance plane, the part
        // PlanarYUVLuminanceSource reads.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) frame[y * width + x] = (byte) (qr.get(x, y) ? 0 : 255);
        return frame;
    }

    @Test
    public void forgottenPasswordIsResetAndTheNewOneLogsIn() throws Exception {
        backend.register("13900000020", "secret0", "2");
        Activity forgot = openFrom(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.forget);
        type(forgot, R.id.user_name, "13900000020");
        tap(forgot, R.id.get_validation);
        assertNull(outcome());
        assertEquals("验证码已发送，请注意查收", shown());
        type(forgot, R.id.validation_code, backend.server.store.lastSms.get("13900000020"));
        type(forgot, R.id.new_pwd, "newpass0");
        tap(forgot, R.id.finish);
        assertNull(outcome());
        assertEquals("修改密码成功", shown());
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_toast).performClick();
        assertTrue(forgot.isFinishing());
        // Logging in with the new password lands on the driver's MainActivity, so the reset was
        // applied.
        assertEquals(MainActivity.class.getName(), name(logIn("13900000020", "newpass0")));
    }

    @Test
    public void serverSwitchSavesTypedAddressAndReopensLogin() throws Exception {
        // A dev address is stored first, so the test can see the typed address and "input" type
        // replace it.
        Map<String, Object> dev = new HashMap<>();
        dev.put("server_url", "https://dev.freightapp.example");
        dev.put("service_type", "dev");
        PrefsUtil.putAll(app, "ServerAddress", dev);
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Quick taps on home_wd are the hidden gesture that opens the server switch from the login
        // screen.
        quickTaps(login, R.id.home_wd);
        Intent next = next(2000);
        assertEquals(AlterServerActivity.class.getName(), name(next));
        Activity alter = Screens.open(next);
        // Choosing radio_input is what makes the typed address be saved with service_type "input".
        tap(alter, R.id.radio_input);
        type(alter, R.id.et_server_address, backend.url());
        tap(alter, R.id.confirm2);
        next = outcome();
        assertEquals(LoginActivity.class.getName(), name(next));
        assertEquals("保存成功", shown());
        assertEquals(backend.url(), PrefsUtil.getString(app, "ServerAddress", "server_url"));
        assertEquals("input", PrefsUtil.getString(app, "ServerAddress", "service_type"));
        backend.register("13900000025", "secret5", "2");
        // This login reaches the Backend only through the address just saved.
        assertEquals(MainActivity.class.getName(), name(logIn(Screens.open(next), "13900000025", "secret5")));
    }

    @Test
    public void fourQuickTapsOnMeAvatarOpenServerSwitch() throws Exception {
        // startSignedIn with type "2" gives a driver home, so me opens the tab through main_wd.
        Activity me = me(Screens.startSignedIn(app, backend, "13900000026", "secret6", "2"));
        quickTaps(me, R.id.wo_img);
        assertEquals(AlterServerActivity.class.getName(), name(next(2000)));
    }

    @Test
    public void changedPasswordLogsOutAndOnlyTheNewOneLogsIn() throws Exception {
        Activity menu = openFrom(me(Screens.startSignedIn(app, backend, "13900000030", "secret0", "2")), R.id.modify_pwd);
        Activity pwd = openFrom(menu, R.id.ly_login_pwd);
        type(pwd, R.id.old_pwd, "secret0");
        type(pwd, R.id.new_pwd, "secret9");
        type(pwd, R.id.new_pwd2, "secret9");
        tap(pwd, R.id.finish);
        Intent next = outcome();
        assertEquals(LoginActivity.class.getName(), name(next));
        assertEquals("更新成功请重新登录", shown());
        // An empty token is how the tests tell the account was logged out.
        assertEquals("", PrefsUtil.getString(app, "user", "token"));
        Activity login = Screens.open(next);
        // The same login screen is used twice: the old password is refused with the server's
        // message, then the new one gets in.
        assertNull(logIn(login, "13900000030", "secret0"));
        assertEquals("手机号或密码错误", shown());
        assertEquals(MainActivity.class.getName(), name(logIn(login, "13900000030", "secret9")));
    }

    @Test
    public void changedMobileLogsOutAndTheNewMobileLogsIn() throws Exception {
        Activity change = openFrom(me(Screens.startSignedIn(app, backend, "13900000040", "secret0", "1")), R.id.change_mobile);
        type(change, R.id.et_mobile, "13900000041");
        tap(change, R.id.get_validation);
        assertNull(outcome());
        assertEquals("验证码已发送，请注意查收", shown());
        // The code is read for the new number, where it was sent, not the old one.
        type(change, R.id.et_validation_code, backend.server.store.lastSms.get("13900000041"));
        type(change, R.id.et_login_pwd, "secret0");
        tap(change, R.id.btn_next_step);
        Intent next = outcome();
        assertEquals(LoginActivity.class.getName(), name(next));
        assertEquals("修改手机成功,请重新登录", shown());
        assertEquals("", PrefsUtil.getString(app, "user", "token"));
        assertEquals(OwnerMainActivity.class.getName(), name(logIn(Screens.open(next), "13900000041", "secret0")));
    }

    @Test
    public void logOutClearsAccountStopsUploadAndOpensLogin() throws Exception {
        backend.register("13900000050", "secret0", "2");
        addVehicle("13900000050", "secret0");
        Activity me = me(Screens.startSignedIn(app, backend, "13900000050", "secret0", "2"));
        // The upload service must already be running, so that its stop on logout can be seen.
        assertTrue(uploadStarted());
        tap(me, R.id.logout);
        // Logout asks for confirmation in a dialog, and only its confirm button carries on.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(LoginActivity.class.getName(), name(next(2000)));
        // The first stop recorded must be the upload service.
        assertEquals(SubmitAddressService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("", PrefsUtil.getString(app, "user", "token"));
        assertTrue(me.isFinishing());
    }

    @Test
    public void pushSettingsAreKeptAndReadAtLogIn() throws Exception {
        Activity settings = openFrom(me(Screens.startSignedIn(app, backend, "13900000060", "secret0", "2")), R.id.ly_setting);
        assertFalse(JPushInterface.isPushStopped(app));
        tap(settings, R.id.switchView);
        // The switch stops JPush at once and also stores "true", which the last check relies on
        // after a fresh login.
        assertTrue(JPushInterface.isPushStopped(app));
        assertEquals("true", PrefsUtil.getString(app, "message_setting", "isPushStop"));
        tap(settings, R.id.message_time);
        Dialog range = ShadowDialog.getLatestDialog();
        ((NumberPicker) range.findViewById(R.id.start_hour)).setValue(8);
        ((NumberPicker) range.findViewById(R.id.end_hour)).setValue(20);
        range.findViewById(R.id.confirm).performClick();
        assertEquals("从8:00至20:00", ((TextView) settings.findViewById(R.id.time)).getText().toString());
        assertEquals("从8:00至20:00", PrefsUtil.getString(app, "message_setting", "message_time"));
        // The hours also go into the "jpush" preferences as ints. The defaults of -1 make a
        // missing value fail the check.
        assertEquals(8, app.getSharedPreferences("jpush", 0).getInt("push_start", -1));
        assertEquals(20, app.getSharedPreferences("jpush", 0).getInt("push_end", -1));
        assertEquals(MainActivity.class.getName(), name(logIn("13900000060", "secret0")));
        // Push stays stopped after a new login, so the stored setting is read at login rather than
        // reset to on.
        assertTrue(JPushInterface.isPushStopped(app));
    }

    @Test
    public void updateOnProdLoginDownloadsTheNewVersion() throws Exception {
        Map<String, Object> prod = new HashMap<>();
        prod.put("service_type", "prod");
        // With service_type "prod", the login screen checks for an update by itself. latestVersion
        // 2 is newer than the app, as the last test's first "已是最新版本" message shows.
        PrefsUtil.putAll(app, "ServerAddress", prod);
        backend.server.store.latestVersion = 2;
        Robolectric.buildActivity(LoginActivity.class).setup();
        // The version check is asynchronous, so the test settles in 20 ms steps, up to 200 times,
        // until an UpdateDialog appears.
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof UpdateDialog); i++) Screens.settle(20);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), name(start));
        // The apk address comes from the server's address plus /uploads/app.apk.
        assertEquals(backend.url() + "/uploads/app.apk", start.getStringExtra("app_url"));
        // The service is created and started by hand. Its start must enqueue exactly one
        // DownloadManager request for the same address.
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(start.getStringExtra("app_url"), shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }

    @Test
    public void meUpdateSaysLatestOrOffersTheNewVersion() throws Exception {
        Activity me = me(Screens.startSignedIn(app, backend, "13900000070", "secret0", "2"));
        tap(me, R.id.update);
        // Before latestVersion is raised, the app counts as current, so a message appears instead
        // of the dialog.
        assertNull(outcome());
        assertEquals("已是最新版本", shown());
        backend.server.store.latestVersion = 2;
        tap(me, R.id.update);
        for (int i = 0; i < 200 && !(ShadowDialog.getLatestDialog() instanceof UpdateDialog); i++) Screens.settle(20);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }
}
