/*
 * Drives the Tasker plug-in screens the way Tasker does, with a TaskerHost that opens each screen
 * in edit-setting or edit-event mode and shares the AppDriver that taps and types on them. Each
 * test opens a screen, picks its settings and saves. An action is then fired and the variables in
 * its result intent are checked. An event is instead queried with push data built by tasker.query,
 * and the result code shows whether it matched. The hub held by the SignedInHub rule supplies the
 * locations and things, and the tests read modes back from it.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The Tasker plug-in as Tasker uses it: each screen saves its settings, a fired action runs or
 * returns its variables, and an event answers from the push data the app asked Tasker to pass.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerPluginTest {
    /**
     * Fired actions land on this hub, and tests read the resulting modes from signedIn.hub.
     */
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    /**
     * The host is built on the same driver, so the screens it opens are the ones driver.tap acts
     * on.
     */
    private final TaskerHost tasker = new TaskerHost(driver, TaskerHost.ALL_CAPABILITIES);

    /** Saves the screen; a new user starts the Tasker trial from the dialog the first time. */
    private void save() {
        driver.tap("Save");
        driver.tap("Start trial");
    }

    @Test
    public void aFiredRunActionSetsTheMode() {
        tasker.open(ModeTriggerActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Night");
        save();

        // An empty map passes no values in from Tasker, so what runs comes only from the settings
        // just saved.
        tasker.fire(Map.of());
        // No location was tapped on this screen, and the mode is checked on loc-home.
        assertEquals("Night", signedIn.hub.currentMode("loc-home"));
    }

    @Test
    public void theBatteryNoticeAfterSavingLeadsToTheExemption() throws Exception {
        tasker.open(ModeGetActivity.class, TaskerHost.EDIT_SETTING);
        // Saving this screen also posts a notification under id 20, whose content intent leads to
        // the battery choice.
        save();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).getNotification(20).contentIntent.send();
        driver.settle();
        driver.tap("Stop optimizing battery usage");

        // The exemption request is handed to the system, so it shows up among the intents started
        // outside the app rather than as the current activity.
        Intent request = driver.startedOutside.get(0);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        // The exemption is granted on the shadow before RESULT_OK is delivered, so the screen sees
        // it granted when the result comes back.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(driver.current()).receiveResult(request, Activity.RESULT_OK, null);
        driver.settle();
        assertNull(shadowOf(notifications).getNotification(20));
        // A null current activity means the screen finished after the grant.
        assertNull(driver.current());
    }

    @Test
    public void getThingReturnsTheAttribute() {
        tasker.open(ThingAttributeActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Front Door Lock");
        driver.tap("battery");
        save();

        Intent done = tasker.fire(Map.of());
        Bundle variables = TaskerHost.variables(done);
        // -1 is the value of Activity.RESULT_OK.
        assertEquals(-1, done.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0));
        assertEquals("Front Door Lock", variables.getString("%st_thing_name"));
        assertEquals("battery", variables.getString("%st_attr_name"));
        assertEquals("80", variables.getString("%st_attr_value"));
    }

    @Test
    public void aScreenWhoseLocationHasNothingToPickWarnsInsteadOfSaving() {
        // Without its things file, Cabin has no thing to offer, so the screen cannot be filled in.
        app.deleteFile("things_loc-cabin.json");
        tasker.open(ThingAttributeActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Cabin");
        save();
        // A null saved bundle means nothing was handed back to Tasker; the toast tells the user
        // why.
        assertNull(tasker.saved());
        assertEquals(app.getString(R.string.warning_fill_in_all_settings), ShadowToast.getTextOfLatestToast());

        app.deleteFile("phrases_loc-cabin.json");
        // The same check for phrases: once phrases_loc-cabin.json is deleted, Cabin offers no
        // phrase, and tapping Save alone leaves nothing saved.
        tasker.open(PhraseShortcutActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Cabin");
        driver.tap("Save");
        assertNull(tasker.saved());
    }

    @Test
    public void getModeReturnsTheLocationsModes() {
        tasker.open(ModeGetActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Cabin");
        save();

        Bundle variables = TaskerHost.variables(tasker.fire(Map.of()));
        assertEquals("Away", variables.getString("%st_mode"));
        // %st_mode holds the current mode, and %st_modes holds every mode of the location in this
        // order.
        assertArrayEquals(new String[]{"Away", "Home"}, variables.getStringArray("%st_modes"));
        assertEquals("Cabin", variables.getString("%st_location_name"));
    }

    @Test
    public void getAlarmStatusReturnsTheLocationsStatus() {
        tasker.open(AlarmGetActivity.class, TaskerHost.EDIT_SETTING);
        driver.tap("Cabin");
        save();

        Bundle variables = TaskerHost.variables(tasker.fire(Map.of()));
        assertEquals("away", variables.getString("%st_shm"));
        // The status comes back together with the location's id rather than its name.
        assertEquals("loc-cabin", variables.getString("%st_location_id"));
    }

    @Test
    public void aThingEventFiresForTheThingAndAttributeItNames() {
        tasker.open(ThingStateActivity.class, TaskerHost.EDIT_EVENT);
        // The name is typed in lower case, yet the answer below reports the thing as Hall Light.
        driver.enter("Thing name (empty for all)", "hall light");
        driver.enter("Attribute name (empty for all)", "switch");
        save();

        // The query's arguments alternate key and value, in the form of the push data the app
        // asked Tasker to pass.
        Intent answer = tasker.ask(tasker.query("thingID", "dev-switch", "name", "switch", "value", "on", "locationId", "loc-home"));
        // 16 is the answer when the push matches the saved thing and attribute.
        assertEquals(16, answer.getIntExtra("RESULT_CODE", 0));
        Bundle variables = TaskerHost.variables(answer);
        assertEquals("Hall Light", variables.getString("%st_thing_name"));
        assertEquals("on", variables.getString("%st_attr_value"));
        assertEquals("Home", variables.getString("%st_location_name"));

        // Only the thing differs from the first query, so the 17 here comes from the name filter
        // alone.
        answer = tasker.ask(tasker.query("thingID", "dev-dimmer", "name", "switch", "value", "on", "locationId", "loc-home"));
        assertEquals(17, answer.getIntExtra("RESULT_CODE", 0));
    }

    @Test
    public void aModeEventFiresForItsLocation() {
        tasker.open(ModeChangeActivity.class, TaskerHost.EDIT_EVENT);
        driver.tap("Cabin");
        save();

        Intent answer = tasker.ask(tasker.query("source", "LOCATION", "name", "mode", "value", "Home", "locationId", "loc-cabin"));
        assertEquals(16, answer.getIntExtra("RESULT_CODE", 0));
        assertEquals("Home", TaskerHost.variables(answer).getString("%st_mode"));

        // The same mode change at loc-home falls outside the saved Cabin location, so the answer
        // is 17 and carries no variables.
        answer = tasker.ask(tasker.query("source", "LOCATION", "name", "mode", "value", "Home", "locationId", "loc-home"));
        assertEquals(17, answer.getIntExtra("RESULT_CODE", 0));
        assertNull(TaskerHost.variables(answer));
    }
}
