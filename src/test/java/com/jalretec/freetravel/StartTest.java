/*
 * Robolectric tests for the startup and main screens. On first start, StartupPageActivity posts
 * outLogin with the stored id and asks for storage permission. Once permission is granted, it
 * records firstStartAppStatus, leaves a single space in the device-id lock, stores a new 32-hex id
 * and opens MainActivity. A refusal shows a dialog that leads to the app's settings page, and
 * leaving the screen must end the one waiting thread it started. Other tests check that the splash
 * image follows the stored language and that MainActivity starts SocketService and opens pairing.
 */
package com.jalretec.freetravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;

import com.jalretec.freetravel.Comm.LocalStorage;
import com.jalretec.freetravel.Comm.Store;
import com.jalretec.freetravel.Utils.GetDeviceId;
import com.jalretec.freetravel.activity.LoadingActivity;
import com.jalretec.freetravel.activity.StartupPageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import standin.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CloudStandIn cloud = new CloudStandIn();

    @After
    public void stopCloud() throws Exception {
        // Frees the server's address for the next test. Tests that never start it still reach
        // this.
        cloud.stop();
    }

    private StartupPageActivity start() {
        return Robolectric.buildActivity(StartupPageActivity.class).setup().get();
    }

    /** The storage request, taken off the started activities. */
    private PermissionsRequest storageRequest(StartupPageActivity activity) {
        // Discards the next started activity, so a later getNextStartedActivity returns only what
        // follows the permission answer.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void firstStartLogsOutAsksStorageThenMakesNewIdAndOpensMain() throws Exception {
        cloud.start(app);
        // A known old id lets the test find it in the outLogin body, showing that logout uses the
        // id stored before a new one is made.
        LocalStorage.set(app, "macAddress", "stale");
        StartupPageActivity activity = start();
        String logout = cloud.received.poll(5, TimeUnit.SECONDS);
        assertTrue(logout, logout.startsWith("POST /api/outLogin") && logout.contains("stale"));

        PermissionsRequest request = storageRequest(activity);
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // One grant per requested permission, two in all.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent next = null;
        // MainActivity is started asynchronously, so the test polls up to 50 times at 100 ms, five
        // seconds in all.
        for (int i = 0; next == null && i < 50; i++) {
            Thread.sleep(100);
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(LocalStorage.getBoolean(app, "firstStartAppStatus"));
        // A single-space lock empties the stored id, as UtilsTest shows, which makes GetDeviceId
        // create a fresh one.
        assertEquals(" ", GetDeviceId.readLock(app));
        // The stale value has been replaced by a new 32-character lowercase hex id.
        assertTrue(LocalStorage.getString(app, "macAddress").matches("[0-9a-f]{32}"));
    }

    @Test
    public void refusedStorageAsksToOpenTheAppSettingsAndLeavingEndsTheWait() throws Exception {
        // Threads alive before the activity exists are recorded, so only ones it starts are
        // counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<StartupPageActivity> controller = Robolectric.buildActivity(StartupPageActivity.class).setup();
        StartupPageActivity activity = controller.get();
        PermissionsRequest request = storageRequest(activity);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_insertDummyContactWrapper2), shadowOf(dialog).getMessage().toString());
        // The positive button leads to this app's details page in the system settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // Tearing the screen down must end the wait. Each new thread whose class name starts with
        // StartupPageActivity's gets three seconds to exit, and exactly one is expected.
        controller.pause().stop().destroy();
        int waits = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getClass().getName().startsWith(StartupPageActivity.class.getName())) {
                thread.join(3000);
                assertFalse(thread.isAlive());
                waits++;
            }
        }
        assertEquals(1, waits);
    }

    @Test
    public void splashFollowsTheStoredLanguage() {
        // With no stored language the default launcher image is shown; after storing en, a fresh
        // activity shows the _en image.
        ImageView img = start().findViewById(R.id.startup_page_img);
        assertEquals(R.mipmap.new_ic_launcher, shadowOf(img.getDrawable()).getCreatedFromResId());
        Store.setLanguageLocal(app, "en");
        img = start().findViewById(R.id.startup_page_img);
        assertEquals(R.mipmap.new_ic_launcher_en, shadowOf(img.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void mainStartsTheServiceAndItsButtonOpensPairing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started by onCreate alone, before any click.
        assertEquals("com.jalretec.freetravel.service.SocketService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        activity.findViewById(R.id.main_pairing).performClick();
        assertEquals(LoadingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
