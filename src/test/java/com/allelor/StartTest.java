/*
 * Tests that starting HelloActivity against a local Backend leads to the right first screen. With
 * no account or a wrong saved password it opens the login screen; a saved driver reaches
 * MainActivity and a saved owner reaches OwnerMainActivity. On the prod service, a newer server
 * version shows an UpdateDialog on login. Each test gets a new Backend in setUp and points the
 * ServerAddress setting at it before any activity is built, and tearDown stops its server. Tests
 * then read the next started screen from Screens.nextStarted.
 */
package com.allelor;

import android.app.Application;
import android.content.Intent;

import com.allelor.ui.HelloActivity;
import com.allelor.ui.LoginActivity;
import com.allelor.ui.MainActivity;
import com.allelor.ui.owner.OwnerMainActivity;
import com.allelor.util.PrefsUtil;
import com.allelor.widget.UpdateDialog;

import stubserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.*;

/** The program's start: HelloActivity signs a saved account in, or leads to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * A new instance for each test; tearDown stops its server.
     */
    private Backend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        app = RuntimeEnvironment.getApplication();
        // Written before any activity is built, so HelloActivity's requests go to this backend.
        Screens.pointAt(app, backend.url());
    }

    @After
    public void tearDown() {
        backend.server.stop();
    }

    /**
     * Returns the class name of the first screen HelloActivity starts within 8 seconds, and fails
     * if none starts; nextStarted already skips the permission prompt.
     */
    private String startAndWait() throws Exception {
        Robolectric.buildActivity(HelloActivity.class).setup();
        Intent next = Screens.nextStarted(app, 8000);
        assertNotNull("no screen after HelloActivity", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void withoutAccountOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), startAndWait());
    }

    @Test
    public void savedDriverSignsInToMainScreen() throws Exception {
        assertTrue(Screens.startSignedIn(app, backend, "13800000001", "secret1", "2") instanceof MainActivity);
        // A non-empty token shows that the sign-in request succeeded and its reply was saved under
        // the user preferences.
        assertFalse(PrefsUtil.getString(app, "user", "token").isEmpty());
        assertEquals("13800000001", PrefsUtil.getString(app, "user", "user_mobile"));
    }

    @Test
    public void savedDriverWithAVehicleKeepsItsPicturesOnStart() throws Exception {
        backend.register("13800000004", "secret4", "2");
        // The vehicle and image slot 4 are set directly on the server's stored user after
        // registering, so the sign-in reply carries them and the assertions check that they reach
        // the user preferences.
        Store.User u = backend.server.store.userByMobile("13800000004");
        u.vehicle = new Store.Vehicle();
        u.vehicle.id = 900;
        u.vehicle.plate = "苏A12345";
        u.images[4] = "/uploads/licence.jpg";
        assertTrue(Screens.startSignedIn(app, backend, "13800000004", "secret4", "2") instanceof MainActivity);
        assertEquals("苏A12345", PrefsUtil.getString(app, "user", "vehicle_plate"));
        assertEquals("/uploads/licence.jpg", PrefsUtil.getString(app, "user", "image4"));
    }

    @Test
    public void savedOwnerSignsInToOwnerScreen() throws Exception {
        assertTrue(Screens.startSignedIn(app, backend, "13800000002", "secret2", "1") instanceof OwnerMainActivity);
    }

    @Test
    public void wrongSavedPasswordOpensLogin() throws Exception {
        // The account exists on the server but the saved password differs, so sign-in fails and no
        // token is saved.
        backend.register("13800000003", "secret3", "2");
        Screens.saveAccount(app, "13800000003", "wrong!", "Driver");
        assertEquals(LoginActivity.class.getName(), startAndWait());
        assertEquals("", PrefsUtil.getString(app, "user", "token"));
    }

    @Test
    public void newerVersionOnProdShowsUpdateDialogOnLogin() throws Exception {
        // Switches service_type to prod after setUp and raises the store's latestVersion to 99, so
        // the version check on the login screen finds a newer version.
        Map<String, Object> prod = new HashMap<>();
        prod.put("service_type", "prod");
        PrefsUtil.putAll(app, "ServerAddress", prod);
        backend.server.store.latestVersion = 99;
        Intent next = null;
        Robolectric.buildActivity(HelloActivity.class).setup();
        next = Screens.nextStarted(app, 8000);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        Screens.open(next);
        // The check runs only once LoginActivity is open, so the looper is idled for 1.5 seconds
        // for its reply before the latest dialog is inspected.
        Screens.settle(1500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UpdateDialog);
    }
}
