/*
 * Calls CommandDispatcher.runFromBundle for the WIDGETS kind with extras built by hand, against
 * the hub of the SignedInHub rule. The boolean it returns tells whether anything started. After
 * each call the main looper is idled so that hub changes and toasts are in place before the
 * checks. The tests cover how typed arguments are sent, variable mode that matches things or
 * routines by text in their names, and a thing with no command.
 */
package com.tortelor.stwidgets.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.tortelor.stwidgets.SignedInHub;
import com.tortelor.stwidgets.model.WidgetKind;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The rules by which a shortcut's, widget's or tile's extras become hub calls. */
@RunWith(RobolectricTestRunner.class)
public class CommandDispatcherTest {
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final Application app = RuntimeEnvironment.getApplication();

    private boolean run(Bundle extras) {
        boolean started = CommandDispatcher.runFromBundle(app, WidgetKind.WIDGETS, extras);
        // Idling runs the posted results, so the latest toast and the hub state reflect this call.
        ShadowLooper.idleMainLooper();
        return started;
    }

    private static Bundle thing(String thing, String command, String[] types, String... arguments) {
        Bundle extras = new Bundle();
        extras.putString("thingID", thing);
        extras.putString("command", command);
        // The types array may be null, as in the tests that pass no arguments.
        extras.putStringArray("arg_types", types);
        extras.putStringArray("arguments", arguments);
        return extras;
    }

    @Test
    public void onlyArgumentsTypedNumberThatParseGoAsNumbers() {
        run(thing("dev-dimmer", "setLevel", new String[]{"NUMBER"}, "70"));
        // 70 typed NUMBER parses, so it is sent as a number and the hub sets the level.
        assertEquals("70", signedIn.hub.state("loc-home", "dev-dimmer", "level"));

        run(thing("dev-dimmer", "setLevel", new String[]{"STRING"}, "20"));
        // The same value typed STRING is sent as text, and the hub answers 422.
        assertEquals("Result: Unexpected error: 422", ShadowToast.getTextOfLatestToast());
        run(thing("dev-dimmer", "setLevel", new String[]{"NUMBER"}, "twenty"));
        // twenty is typed NUMBER but does not parse, so it is not sent as a number either, and the
        // level stays 70.
        assertEquals("Result: Unexpected error: 422", ShadowToast.getTextOfLatestToast());
        assertEquals("70", signedIn.hub.state("loc-home", "dev-dimmer", "level"));
    }

    @Test
    public void variableModeRunsEveryThingOrRoutineWhoseNameHoldsTheText() {
        // LIGHT is matched as text within thing names regardless of case, and this switched the
        // hall light's switch on.
        Bundle things = thing("LIGHT", "on", null);
        things.putBoolean("isTaskerVariableMode", true);
        assertTrue(run(things));
        assertEquals("on", signedIn.hub.state("loc-home", "dev-switch", "switch"));

        Bundle routines = new Bundle();
        routines.putBoolean("isTaskerVariableMode", true);
        // The text good matches two routines, and both rt-morning and rt-night run.
        routines.putString("phraseID", "good");
        assertTrue(run(routines));
        assertEquals("[rt-morning, rt-night]", signedIn.hub.routinesRun("loc-home").toString());

        things.putString("thingID", "garden");
        // garden matches no thing, so nothing starts and a toast says so.
        assertFalse(run(things));
        assertEquals("No matching things were found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aThingWithoutACommandRunsNothingAndSaysSo() {
        // An empty command makes the run return false before anything is sent, so the switch stays
        // off.
        assertFalse(run(thing("dev-switch", "", null)));
        assertEquals("Fill in all settings of this action before running it.", ShadowToast.getTextOfLatestToast());
        assertEquals("off", signedIn.hub.state("loc-home", "dev-switch", "switch"));
    }
}
