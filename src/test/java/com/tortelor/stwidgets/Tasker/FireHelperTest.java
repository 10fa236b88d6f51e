/*
 * Tests how the app runs a fired Tasker action. In each test, TaskerHost opens a plug-in screen as
 * Tasker would, the screen's settings are saved, and the saved bundle is sometimes edited. The
 * action is then fired by broadcast or through the fire service. Checks cover the hub's state, the
 * variables in the completion intent, and the notifications the app posts. The rule signs in and
 * starts the Widgets trial first, then the @Before starts the Tasker plugins trial.
 */
package com.tortelor.stwidgets.Tasker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tortelor.stwidgets.AlarmGetActivity;
import com.tortelor.stwidgets.AppDriver;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.ModeGetActivity;
import com.tortelor.stwidgets.ModeTriggerActivity;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.SignedInHub;
import com.tortelor.stwidgets.TaskerHost;
import com.tortelor.stwidgets.ThingAttributeActivity;
import com.tortelor.stwidgets.model.WidgetKind;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The rules by which a fired plug-in action runs, returns its variables, or does not. */
@RunWith(RobolectricTestRunner.class)
public class FireHelperTest {
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    /**
     * With every capability set, the app may return variables and ask for a timeout; a host built
     * with 0 below offers none of them.
     */
    private final TaskerHost tasker = new TaskerHost(driver, TaskerHost.ALL_CAPABILITIES);

    /** Starts the Tasker trial through the app's own call, as the trial dialog does. */
    @Before
    public void startTaskerTrial() {
        AppSettings.getInstance(app).setTrialStarted(WidgetKind.TASKER_PLUGINS);
    }

    private void openInVariableMode(Class<? extends Activity> screen) {
        // The variable-mode menu item is clicked on the screen just opened, before any field is
        // filled, so that the fields accept %variables.
        shadowOf(tasker.open(screen, TaskerHost.EDIT_SETTING)).clickMenuItem(R.id.tasker_variable_mode);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean notified(String text) {
        // Matches a notification only when its EXTRA_TEXT equals the text exactly.
        return shadowOf(notifications()).getAllNotifications().stream().anyMatch(n -> text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))));
    }

    @Test
    public void variableModeRunsWithTheValueTaskerPutsInTheVariable() {
        openInVariableMode(ModeTriggerActivity.class);
        // The literal "%mode" is saved, and fire swaps it for "Away" in the bundle's replace keys
        // before the app sees it.
        driver.enter("Mode name or a %variable", "%mode");
        driver.tap("Save");

        tasker.fire(Map.of("%mode", "Away"));
        assertEquals("Away", signedIn.hub.currentMode("loc-home"));
    }

    @Test
    public void getThingInVariableModeReturnsEveryMatchInArrays() {
        openInVariableMode(ThingAttributeActivity.class);
        driver.enter("Attribute name", "battery");
        driver.tap("Save");
        // The blurb ending shows the setting will return every matching thing in array variables,
        // not a single value.
        assertTrue(tasker.saved().getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB")
                .endsWith(app.getString(R.string.tasker_thing_multiple_variables)));

        Bundle variables = TaskerHost.variables(tasker.fire(Map.of()));
        // The two arrays are parallel: the value at each index belongs to the thing name at the
        // same index.
        assertArrayEquals(new String[]{"Front Door Lock", "Hall Motion", "Basement Leak"}, variables.getStringArray("%st_thing_names"));
        assertArrayEquals(new String[]{"80", "15", "95"}, variables.getStringArray("%st_attr_values"));

        // Dropping the saved attribute filter makes the action return attributes of every kind, so
        // battery, switch and temperature all appear in the names.
        tasker.saved().getBundleExtra(TaskerHost.BUNDLE).remove("attributes");
        variables = TaskerHost.variables(tasker.fire(Map.of()));
        assertTrue(Arrays.asList(variables.getStringArray("%st_attr_names")).containsAll(List.of("battery", "switch", "temperature")));
    }

    @Test
    public void aGetActionAsksTaskerToWaitOrTellsTheUserItCannot() {
        tasker.open(ModeGetActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Save");
        // A host with the timeout capability gets a requested timeout of 15000 in the saved
        // intent.
        assertEquals(15000, tasker.saved().getIntExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT", 0));

        // A host with no capabilities gets no timeout request; instead the user is told to use a
        // Tasker-compatible host.
        TaskerHost plainHost = new TaskerHost(driver, 0);
        plainHost.open(AlarmGetActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Save");
        assertFalse(plainHost.saved().hasExtra("net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT"));
        assertTrue(notified(app.getString(R.string.use_tasker_compatible)));
    }

    @Test
    public void anActionWithoutItsSettingsRunsNothingAndSaysSo() {
        tasker.open(ThingAttributeActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Save");
        // Removing thingID from the saved bundle leaves the action incomplete, so firing returns
        // no variables and posts the fill-in warning.
        tasker.saved().getBundleExtra(TaskerHost.BUNDLE).remove("thingID");
        assertNull(TaskerHost.variables(tasker.fire(Map.of())));
        assertTrue(notified(app.getString(R.string.warning_fill_in_all_settings)));

        // A fire_action value the app does not know runs nothing and posts "Unknown plugin
        // request."
        tasker.saved().getBundleExtra(TaskerHost.BUNDLE).putInt("fire_action", 7);
        tasker.fire(Map.of());
        assertTrue(notified("Unknown plugin request."));
    }

    @Test
    public void aRunActionWaitsForTheTaskerPurchaseOnceTheTrialEnds() {
        tasker.open(ModeTriggerActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Night");
        driver.tap("Save");
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms. Writing that start time into UNLOCKS moves the
        // Tasker trial start eight days back, which this test treats as ended.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        app.getSharedPreferences("UNLOCKS", Context.MODE_PRIVATE).edit()
                .putLong("trial_start_" + WidgetKind.TASKER_PLUGINS.value, eightDaysAgo).commit();

        tasker.fire(Map.of());
        // The mode stays "Home" rather than "Night", and the notification under id 8008 has no
        // action buttons.
        assertEquals("Home", signedIn.hub.currentMode("loc-home"));
        assertNull(shadowOf(notifications()).getNotification(8008).actions);
    }

    @Test
    public void theFireServiceRunsAsTheReceiverDoes() {
        tasker.open(ModeGetActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Save");

        // FireService is run directly instead of FireReceiver, and it still sends a completion
        // intent carrying %st_mode.
        Intent done = tasker.fireService(Map.of());
        assertEquals("Home", TaskerHost.variables(done).getString("%st_mode"));
        assertTrue(notified("Running Tasker action"));
    }
}
