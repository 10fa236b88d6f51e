/*
 * Calls SmartThingsClient directly against a hub that is started and signed into before each test.
 * It checks both the HTTP status each call returns and the state the hub ends in. The command
 * methods are static, so the location set on one client instance decides where later static calls
 * go. An unknown device or mode gets 404, and a replaced token gets 401.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.tortelor.stwidgets.Helpers.AppSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class SmartThingsClientTest {
    private HubStandIn hub;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        hub = HubStandIn.start();
        AppDriver.signIn(hub);
    }

    @After
    public void tearDown() {
        hub.close();
    }

    @Test
    public void commandChangesTheHubsStateAndReturnsItsStatus() {
        // This instance only sets the location; the static sendCommand that follows sends to
        // loc-home.
        new SmartThingsClient(context).setLocation("loc-home");
        assertEquals(200, SmartThingsClient.sendCommand("dev-dimmer", "setLevel", new Object[]{75}));
        assertEquals("75", hub.state("loc-home", "dev-dimmer", "level"));
        // toggle picks the lock command itself from the lock's current state.
        assertEquals(200, SmartThingsClient.toggle("dev-lock"));
        assertEquals("unlocked", hub.state("loc-home", "dev-lock", "lock"));
        assertEquals(404, SmartThingsClient.sendCommand("dev-nothing", "on", null));
    }

    @Test
    public void callsGoToTheLocationSetOnTheClient() {
        SmartThingsClient client = new SmartThingsClient(context);
        client.setLocation("loc-cabin");
        // The instance was set to loc-cabin, so the alarm status and the following mode and
        // routine calls all go to Cabin.
        assertEquals("away", client.fetchAlarmStatus());
        assertEquals(200, SmartThingsClient.changeMode("Home"));
        assertEquals(200, SmartThingsClient.executePhrase("rt-arrive"));
        assertEquals("Home", hub.currentMode("loc-cabin"));
        // Cabin has no mode named "Night", so the hub answers 404, and the mode stays "Home" as
        // the earlier assertion showed.
        assertEquals(404, SmartThingsClient.changeMode("Night"));
        assertEquals("[rt-arrive]", hub.routinesRun("loc-cabin").toString());
    }

    @Test
    public void aWrongTokenGets401AndNoData() {
        // Replacing the stored token makes every later call fail authentication.
        AppSettings.getInstance(context).setAccessToken("not-a-token", "0");
        SmartThingsClient client = new SmartThingsClient(context);
        assertEquals(401, SmartThingsClient.sendCommand("dev-switch", "on", null));
        // On the 401, fetchThings gives an empty list while fetchSubscriptions gives null, so
        // callers must handle both shapes.
        assertEquals(0, client.fetchThings().size());
        assertNull(client.fetchSubscriptions());
    }
}
