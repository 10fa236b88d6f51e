/*
 * Tests that each shortcut screen, opened with ACTION_CREATE_SHORTCUT as a launcher opens it,
 * returns a shortcut that changes the hub when tapped. Each test picks items on the screen by
 * their visible labels and taps Save. It then taps the returned shortcut and checks two things:
 * the label, and the state of the hub that the SignedInHub rule started and signed into.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Home-screen shortcuts: made on their screens as the launcher asks, then tapped. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {
    /**
     * The rule's setup runs before each test, so every screen opens with a signed-in account and
     * the Widgets trial already started.
     */
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final AppDriver driver = new AppDriver();

    /** The launcher's part: opens the screen for a shortcut, then keeps what it returns. */
    private Activity open(Class<? extends Activity> screen) {
        // The returned Activity is kept so that tapShortcut can later read the shortcut the screen
        // set as its result.
        return driver.launch(screen, new Intent(Intent.ACTION_CREATE_SHORTCUT));
    }

    @Test
    public void thingShortcutSendsItsCommandWithItsTypedParameter() {
        Activity screen = open(ThingShortcutActivity.class);
        driver.tap("Dimmer Switch");
        driver.tap("setLevel");
        // The parameter is typed as text, and the hub's level attribute reads back as the string
        // "55".
        driver.enter("Parameter 1", "55");
        driver.enter("Shortcut name", "Dim the living room");
        driver.tap("Save");

        // tapShortcut performs the shortcut and gives its label, which here is the name typed into
        // the form.
        assertEquals("Dim the living room", driver.tapShortcut(screen));
        assertEquals("55", signedIn.hub.state("loc-home", "dev-dimmer", "level"));
    }

    @Test
    public void modeShortcutChangesTheMode() {
        Activity screen = open(ModeTriggerActivity.class);
        driver.tap("Night");
        driver.tap("Save");

        // No name is typed, so the label is the picked mode's name.
        assertEquals("Night", driver.tapShortcut(screen));
        assertEquals("Night", signedIn.hub.currentMode("loc-home"));
    }

    @Test
    public void routineShortcutRunsTheRoutine() {
        Activity screen = open(PhraseShortcutActivity.class);
        driver.tap("Good Night");
        driver.tap("Save");

        assertEquals("Good Night", driver.tapShortcut(screen));
        // routinesRun lists the ids run, so "[rt-night]" shows the routine picked by its name
        // "Good Night" ran exactly once.
        assertEquals("[rt-night]", signedIn.hub.routinesRun("loc-home").toString());
    }

    @Test
    public void routineShortcutRunsAnotherLocationsRoutineWhileOneHasNoRoutinesCache() {
        // Deleting the Home routines cache checks that a missing cache for one location does not
        // stop a routine of another location from being listed and run.
        RuntimeEnvironment.getApplication().deleteFile("phrases_loc-home.json");
        Activity screen = open(PhraseShortcutActivity.class);
        driver.tap("Cabin");
        driver.tap("I'm Back");
        driver.tap("Save");

        assertEquals("I'm Back", driver.tapShortcut(screen));
        assertEquals("[rt-arrive]", signedIn.hub.routinesRun("loc-cabin").toString());
    }

    @Test
    public void alarmShortcutSetsTheAlarmSystemStatus() {
        Activity screen = open(AlarmSetActivity.class);
        driver.tap("Cabin");
        driver.tap("Disarmed");
        driver.tap("Save");

        assertEquals("Disarmed", driver.tapShortcut(screen));
        // The label picked on screen is "Disarmed", and the hub stores that status as "off".
        assertEquals("off", signedIn.hub.alarmStatus("loc-cabin"));
    }
}
