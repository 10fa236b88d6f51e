/*
 * Tests the sign-in a new user makes from the main screen, through Settings and then Authorize
 * things, against a hub started before each test and closed after it. Afterwards it reads what the
 * app stored back through the app's own helpers. It checks the two locations, each location's
 * cached things, Cabin's routines, Home's modes, and that loc-home ends up as the selected
 * location.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.model.DeviceKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubs.HubStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private HubStandIn hub;

    @Before
    public void setUp() throws Exception {
        hub = HubStandIn.start();
        // The driver is only given the hub here; the test does the sign-in itself through the
        // screens.
        AppDriver.useHub(hub);
    }

    @After
    public void tearDown() {
        hub.close();
    }

    @Test
    public void signingInFromSettingsStoresLocationsAndCachesTheirItems() {
        AppDriver driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent());
        driver.tap("Settings");
        driver.tap("Authorize things");

        List<DeviceKey> locations = new EntryRepository(RuntimeEnvironment.getApplication()).loadEntries();
        assertEquals(2, locations.size());
        ThingsHelper helper = new ThingsHelper(RuntimeEnvironment.getApplication());
        // Home and Cabin cache different counts, 8 and 7, which shows that the items are kept per
        // location id.
        assertEquals(8, helper.loadThings(true, null, "loc-home").size());
        assertEquals(7, helper.loadThings(true, null, "loc-cabin").size());
        assertEquals(1, helper.loadPhrases(true, "loc-cabin").size());
        assertEquals(3, helper.getModeNamesForId(true, "loc-home").size());
        assertEquals("loc-home", AppSettings.getInstance(RuntimeEnvironment.getApplication()).getSelectedLocationId());
    }
}
