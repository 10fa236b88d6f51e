/*
 * Feeds JSON strings to the parsers in ThingsHelper and SubscriptionManager. It checks what they
 * return for partial or failing input, not only for complete input.
 */
package com.tortelor.stwidgets.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tortelor.stwidgets.model.ModeResult;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.Thing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {
    /**
     * The extra text goes in before "capabilities" and must end with a comma when it is not empty;
     * passing "" gives a thing with no currentStates key.
     */
    private static String thing(String id, String extra) {
        return "{\"id\":\"" + id + "\",\"label\":\"L" + id + "\",\"type\":{\"name\":\"Switch\"}," + extra
                + "\"capabilities\":[{\"name\":\"Switch\"}],\"attributes\":[],\"commands\":[{\"name\":\"on\",\"arguments\":[]}]}";
    }

    @Test
    public void aThingMissingARequiredKeyDropsItAndTheThingsAfterIt() {
        String states = "\"currentStates\":[{\"name\":\"switch\",\"value\":\"on\",\"unixTime\":1500000000123}],";
        // Thing b lacks currentStates, so only a survives: c is dropped as well, even though it is
        // complete.
        List<Thing> things = ThingsHelper.parseThings("[" + thing("a", states) + "," + thing("b", "") + "," + thing("c", states) + "]", "loc");

        assertEquals(1, things.size());
        Thing a = things.get(0);
        assertEquals("loc", a.externalId);
        assertEquals("", a.attributes.get(0).unit);
        // The state's time 1500000000123 reads back as 1500000000, which is the milliseconds
        // divided by 1000 with the remainder cut off.
        assertEquals(1500000000, a.attributes.get(0).unixTime);
        // Empty input gives an empty list, not null.
        assertEquals(0, ThingsHelper.parseThings("", "loc").size());
    }

    @Test
    public void modesKeepWhatWasReadBeforeAFailure() {
        ModeResult modes = ThingsHelper.parseModesWithLocation("{\"currentMode\":\"Home\",\"availableModes\":[\"Home\",\"Away\"]}", "loc");
        assertEquals("Home", modes.mode);
        assertEquals(2, modes.modes.size());

        // With currentMode missing, the result has a null mode and no modes, even though
        // availableModes is present.
        ModeResult broken = ThingsHelper.parseModesWithLocation("{\"availableModes\":[\"Home\"]}", "loc");
        assertNull(broken.mode);
        assertEquals(0, broken.modes.size());
    }

    @Test
    public void aSubscriptionWithTwoRegistrationIdsGivesTwoEntries() {
        List<Subscription> subs = SubscriptionManager.parseSubscriptionsJson(
                "[{\"id\":\"s1\",\"attributeName\":\"switch\",\"deviceId\":\"d1\",\"regIDs\":[\"r1\",\"r2\"]},"
                        + "{\"id\":\"s2\",\"attributeName\":\"switch\",\"deviceId\":\"d2\"}]", "loc");
        // The two entries both come from s1, one per registration id; s2, which has no regIDs,
        // adds none.
        assertEquals(2, subs.size());
        assertEquals("s1", subs.get(1).subscriptionId);
        assertEquals("r2", subs.get(1).registrationId);
        assertEquals("loc", subs.get(0).locationId);
    }
}
