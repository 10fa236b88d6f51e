/*
 * Sends system broadcasts limited to the app's own package and settles the driver, then checks
 * what the receivers left behind: notifications, the current activity, started services and files.
 * The update test runs twice to show that its notice appears once. The migration test builds the
 * files of an older version by hand before the update broadcast. The reboot test starts the
 * foreground service only after its preference is set.
 */
package com.tortelor.stwidgets.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.tortelor.stwidgets.AppDriver;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.SubscriptionManager;
import com.tortelor.stwidgets.HiddenDialogActivity;
import com.tortelor.stwidgets.services.ForegroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.HubStandIn;

/** What the system starts: the receivers of an app update and of a reboot, and the service. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    private void system(String action) {
        // setPackage keeps the broadcast inside the app, and settling lets the receivers' work
        // finish before the checks.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        driver.settle();
    }

    @Test
    public void anUpdateShowsTheOAuthResetNoticeOnceAndItOpensTheDialog() throws Exception {
        // As an older version left it
        AppSettings.getInstance(app).setOauthResetPending(true);

        system(Intent.ACTION_MY_PACKAGE_REPLACED);
        // The update posted notification 1, and its content intent opens HiddenDialogActivity.
        notifications.getNotification(1).contentIntent.send();
        driver.settle();
        assertTrue(driver.current() instanceof HiddenDialogActivity);

        // The first notice is cancelled, so a null after the second update shows that no new one
        // was posted.
        manager.cancel(1);
        system(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertNull(notifications.getNotification(1));
    }

    @Test
    public void anUpdateOfASignedInOlderVersionMovesItsSubscriptionsAndCacheToTheFirstLocation() throws Exception {
        // The hub is closed when the block ends, even if an assertion fails.
        try (HubStandIn hub = HubStandIn.start()) {
            // An older version: signed in, its subscriptions and things in single files, no locations
            AppDriver.signIn(hub);
            // Clearing the entries and blanking the selected location leaves no locations, as an
            // older version had none.
            new EntryRepository(app).clearEntries();
            AppSettings.getInstance(app).setSelectedLocationId("");
            try (FileOutputStream out = app.openFileOutput("subscriptions.json", Context.MODE_PRIVATE)) {
                // The subscription has no locationId field, which is what the update has to fill
                // in.
                out.write("[{\"id\":\"sub-9\",\"attributeName\":\"switch\",\"deviceId\":\"dev-switch\",\"regIDs\":[\"reg-1\"]}]".getBytes(StandardCharsets.UTF_8));
            }
            try (FileOutputStream out = app.openFileOutput("things.json", Context.MODE_PRIVATE)) {
                out.write("[]".getBytes(StandardCharsets.UTF_8));
            }

            system(Intent.ACTION_MY_PACKAGE_REPLACED);

            // After the update the subscription carries loc-home, the first location.
            assertEquals("loc-home", new SubscriptionManager(app).getSubscriptions().get(0).locationId);
            // The contents of things.json now sit in the per-location cache file of loc-home.
            assertEquals("[]", new String(Files.readAllBytes(app.getFileStreamPath("things_loc-home.json").toPath()), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void aRebootStartsTheForegroundServiceOnlyWhenItIsTurnedOn() throws Exception {
        system(Intent.ACTION_BOOT_COMPLETED);
        // With the preference unset, a reboot starts no service.
        assertEquals(List.of(), driver.runStartedServices());

        // commit writes synchronously, so the receiver sees the preference on the next broadcast.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_foreground_service", true).commit();
        system(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(List.of(ForegroundService.class.getName()), driver.runStartedServices());
        // The service posts notification 3 with this text.
        assertEquals("SharpTools Foreground Service", notifications.getNotification(3).extras.getString("android.text"));
    }
}
