/*
 * Tests moving subscriptions to a new sign-in. A Gson list of Subscription objects kept in default
 * preferences is read by the upgrade screen. After signing in again, the entries with this
 * device's registration id are recreated on the hub, and the backup is cleared on Finish or
 * Discard. Each test starts a hub, stores reg-1 as the device's id, and reaches the upgrade from
 * Settings, directly, or from the OAuth reset notice.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.model.Subscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import stubs.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class OAuthUpgradeTest {
    private Application app;
    private HubStandIn hub;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        hub = HubStandIn.start();
        AppDriver.useHub(hub);
        // reg-1 decides which backed-up entries belong to this device; entries carrying another id
        // are left out of the upgrade.
        GcmHelper.storeRegistrationId(app, "reg-1");
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        hub.close();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** A backup kept by an earlier upgrade run, as the upgrade screen stores it. */
    private void keepBackup(Subscription... subscriptions) {
        // Written as a JSON list under the key the upgrade screen reads.
        prefs().edit().putString("MIGRATION_MISSED_SUBSCRIPTIONS_JSON", new Gson().toJson(Arrays.asList(subscriptions))).commit();
    }

    /** Taps a step that signs in again, and waits out the pause before the final check. */
    private void signInAgainWith(String button) {
        driver.tap(button);
        // Idles the main looper one second so the delayed final check runs before settle waits out
        // the rest.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        driver.settle();
    }

    @Test
    public void startRecreatesTheBackedUpSubscriptionsWithTheNewSignIn() {
        keepBackup(new Subscription("sub-old", "dev-switch", "switch", "reg-1", "loc-home"));
        driver.launch(MainActivity.class, new Intent());
        driver.tap("Settings");
        driver.tap("Finish subscription migration");
        signInAgainWith("Start");

        // The backed-up switch subscription is recreated on the hub under this device's reg-1.
        assertEquals(Collections.singletonList("dev-switch/switch/[\"reg-1\"]"), hub.subscriptions("loc-home"));
        driver.tap("Finish");
        // Finish deletes the backup key and returns to SettingsActivity.
        assertNull(prefs().getString("MIGRATION_MISSED_SUBSCRIPTIONS_JSON", null));
        assertTrue(driver.current() instanceof com.tortelor.stwidgets.Settings.SettingsActivity);
    }

    @Test
    public void missedSubscriptionsOfThisDeviceAreListedForRetryOrKeptForLater() {
        keepBackup(new Subscription("sub-a", "dev-gone", "switch", "reg-1", "loc-home"),
                new Subscription("sub-b", "dev-lock", "lock", "reg-other", "loc-home"));
        driver.launch(OAuthUpgradeActivity.class, new Intent());
        signInAgainWith("Start");

        ListView missed = driver.current().findViewById(R.id.list_view);
        // Only sub-a is listed, because sub-b belongs to reg-other. dev-gone still fails on retry,
        // so the retry layout stays up and the hub gets nothing.
        assertEquals(1, missed.getCount());
        assertEquals("dev-gone", ((Subscription) missed.getItemAtPosition(0)).thingId);
        signInAgainWith("Try again");
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.layout_retry).getVisibility());
        assertTrue(hub.subscriptions("loc-home").isEmpty());

        driver.tap("Skip");
        // Skip then Keep leaves the backup for a later run. On that run, Skip then Discard removes
        // it.
        driver.tap("Keep");
        assertTrue(prefs().getString("MIGRATION_MISSED_SUBSCRIPTIONS_JSON", "").contains("dev-gone"));
        driver.launch(OAuthUpgradeActivity.class, new Intent());
        signInAgainWith("Start");
        driver.tap("Skip");
        driver.tap("Discard");
        assertNull(prefs().getString("MIGRATION_MISSED_SUBSCRIPTIONS_JSON", null));
    }

    @Test
    public void theOAuthResetNoticeLeadsToTheUpgrade() throws Exception {
        AppDriver.signIn(hub);
        // Started with NEW_TASK, as from outside an activity; the dialog_id extra picks the notice
        // HiddenDialogActivity shows.
        Intent notice = new Intent(app, HiddenDialogActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("dialog_id", 1);
        driver.launch(HiddenDialogActivity.class, notice);
        driver.tap("Authorize");
        signInAgainWith("Start");

        assertTrue(driver.current() instanceof OAuthUpgradeActivity);
        // The upgrade reached from the notice ends with its finish button shown.
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.btn_finish).getVisibility());
    }
}
