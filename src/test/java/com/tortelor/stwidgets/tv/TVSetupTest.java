package com.tortelor.stwidgets.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.tortelor.stwidgets.AppDriver;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.HubStandIn;
import stubs.PairingStandIn;

/** Pairing a TV that has no sign-in, against the hub and pairing stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TVSetupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HubStandIn hub;
    private PairingStandIn pairing;
    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() throws Exception {
        hub = HubStandIn.start();
        pairing = PairingStandIn.start(hub);
        AppDriver.useHub(hub);
        AppDriver.usePairing(pairing);
        AppSettings.getInstance(app).setTelevisionMode(true);
    }

    @After
    public void tearDown() {
        pairing.close();
        hub.close();
    }

    @Test
    public void pairingStoresTheTokenLoadsThingsAndReturnsToTheHome() {
        driver.launch(LauncherActivity.class, new Intent());
        assertTrue(driver.current() instanceof TVSetup);
        // The code shown is two groups of four word characters with one space between them.
        assertTrue(driver.pairingCode().matches("\\w{4} \\w{4}"));

        driver.pairTv(pairing);

        // After pairing, the token and location are stored and all 15 seeded things are cached.
        // The home then reaches the hub with that token, as the tap below shows.
        assertTrue(AppSettings.getInstance(app).hasAccessToken());
        assertEquals("loc-home", AppSettings.getInstance(app).getSelectedLocationId());
        assertEquals(15, new ThingsHelper(app).getAllThings(true).size());
        assertTrue(driver.current() instanceof TVMainActivity);
        driver.tap("Hall Light");
        assertEquals("on", hub.state("loc-home", "dev-switch", "switch"));
    }

    @Test
    public void aCodeTheServerRefusesOrCannotGiveShowsAnError() {
        // A server that answers the code request with an error (the hub knows no pair/code).
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tv_pair_url", hub.baseUrl()).commit();
        driver.launch(TVSetup.class, new Intent());
        driver.await(() -> AppDriver.texts(driver.current().getWindow().getDecorView()).contains("ERROR GETTING CODE"));

        // A server that is not there.
        pairing.close();
        // The app is pointed again at the closed pairing server, so the second launch tries a port
        // with nothing behind it.
        AppDriver.usePairing(pairing);
        driver.launch(TVSetup.class, new Intent());
        driver.await(() -> AppDriver.texts(driver.current().getWindow().getDecorView()).contains("ERROR GETTING CODE"));
    }
}
