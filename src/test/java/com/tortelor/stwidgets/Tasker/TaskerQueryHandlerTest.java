/*
 * Tests how the app answers Tasker's QUERY_CONDITION for saved events. Each test saves an event
 * screen with a location and filters, then builds the query TaskerHost sends after the app's
 * push-driven request. It reads the result code and variables of the answer. The codes are 16 for
 * satisfied and 17 for not satisfied. 18, for unknown, is the broadcast's starting code; the app
 * leaves it when the query lacks the request the app made.
 */
package com.tortelor.stwidgets.Tasker;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tortelor.stwidgets.AlarmEventActivity;
import com.tortelor.stwidgets.AppDriver;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.RoutineExecutedEventActivity;
import com.tortelor.stwidgets.SignedInHub;
import com.tortelor.stwidgets.TaskerHost;
import com.tortelor.stwidgets.ThingStateActivity;
import com.tortelor.stwidgets.model.WidgetKind;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules by which a plug-in event answers Tasker's query from the push data it passed. */
@RunWith(RobolectricTestRunner.class)
public class TaskerQueryHandlerTest {
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final AppDriver driver = new AppDriver();
    private final TaskerHost tasker = new TaskerHost(driver, TaskerHost.ALL_CAPABILITIES);

    /** Starts the Tasker trial through the app's own call, as the trial dialog does. */
    @Before
    public void startTaskerTrial() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setTrialStarted(WidgetKind.TASKER_PLUGINS);
    }

    /**
     * Opens the screen as an event edit, picks the location by its label and saves, leaving the
     * other filters empty.
     */
    private void saveEvent(Class<? extends android.app.Activity> screen, String location) {
        tasker.open(screen, TaskerHost.EDIT_EVENT);
        driver.tap(location);
        driver.tap("Save");
    }

    /**
     * Reads the result code from the answer, or 0 if the answer has none.
     */
    private int code(Intent answer) {
        return answer.getIntExtra("RESULT_CODE", 0);
    }

    private Intent thingEvent(String thing, String attribute, String location) {
        // The value is fixed at "1", because these filters only check the thing, attribute and
        // location.
        return tasker.query("thingID", thing, "name", attribute, "value", "1", "locationId", location);
    }

    @Test
    public void aThingEventMustMatchItsLocationAndAttribute() {
        tasker.open(ThingStateActivity.class, TaskerHost.EDIT_EVENT);
        driver.tap("Cabin");
        driver.enter("Attribute name (empty for all)", "temperature");
        driver.tap("Save");

        // The event matches both the saved location and the attribute, so the answer is 16.
        assertEquals(16, code(tasker.ask(thingEvent("dev-temp", "temperature", "loc-cabin"))));
        // This event is at loc-home, but the filter's location is Cabin.
        assertEquals(17, code(tasker.ask(thingEvent("dev-thermostat", "temperature", "loc-home"))));
        // This event's attribute is humidity, but the filter asks for temperature.
        assertEquals(17, code(tasker.ask(thingEvent("dev-temp", "humidity", "loc-cabin"))));
    }

    @Test
    public void aThingFilterWithNoEventThingToMatchIsNotSatisfied() {
        tasker.open(ThingStateActivity.class, TaskerHost.EDIT_EVENT);
        driver.enter("Thing name (empty for all)", "light");
        driver.tap("Save");
        // The push data has no thingID, so a thing-name filter has nothing to compare and is not
        // satisfied.
        assertEquals(17, code(tasker.ask(tasker.query("name", "switch", "value", "on", "locationId", "loc-home"))));

        tasker.open(ThingStateActivity.class, TaskerHost.EDIT_SETTING);
        driver.enter("Thing name (empty for all)", "light");
        driver.tap("Save");
        // The same filter saved as a setting and asked through the query service also answers 17
        // for the switch event.
        assertEquals(17, code(tasker.askService(thingEvent("dev-switch", "switch", "loc-home"))));
    }

    @Test
    public void anEventQueryWithoutTheAppsRequestIsUnknown() {
        saveEvent(ThingStateActivity.class, "Home");

        Intent query = thingEvent("dev-switch", "switch", "loc-home");
        // Without the pass-through data the app cannot see its own request, so the code stays at
        // the starting 18.
        query.removeExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA");
        assertEquals(18, code(tasker.ask(query)));
    }

    @Test
    public void routineAndAlarmEventsAnswerWithTheirOwnVariable() {
        saveEvent(RoutineExecutedEventActivity.class, "Home");
        // Location events carry source LOCATION, and the event kind goes in "name"; the value
        // becomes %st_routine.
        Intent answer = tasker.ask(tasker.query("source", "LOCATION", "name", "routineExecuted", "value", "Good Night", "locationId", "loc-home"));
        assertEquals("Good Night", TaskerHost.variables(answer).getString("%st_routine"));

        saveEvent(AlarmEventActivity.class, "Cabin");
        answer = tasker.ask(tasker.query("source", "LOCATION", "name", "alarmSystemStatus", "value", "stay", "locationId", "loc-cabin"));
        assertEquals("stay", TaskerHost.variables(answer).getString("%st_shm"));
        // %st_location_name gives the location's name "Cabin", not its id loc-cabin.
        assertEquals("Cabin", TaskerHost.variables(answer).getString("%st_location_name"));
    }

    @Test
    public void theQueryServiceAnswersThroughTheReceiverTaskerHandsIt() {
        saveEvent(ThingStateActivity.class, "Home");

        // askService takes the answer from the ResultReceiver put on the query, not from a
        // broadcast result.
        Intent answer = tasker.askService(thingEvent("dev-lock", "lock", "loc-home"));
        assertEquals(16, code(answer));
        assertEquals("Front Door Lock", TaskerHost.variables(answer).getString("%st_thing_name"));
    }
}
