package com.tortelor.stwidgets.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.ImageCardView;

import com.tortelor.stwidgets.AppDriver;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.LauncherActivity;
import com.tortelor.stwidgets.MainActivity;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.tasks.GetThingsTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CrashlyticsStandIn;
import stubs.HubStandIn;

/** The TV home and its actions, signed in and with things cached, on a TV's screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TVMainTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HubStandIn hub;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        hub = HubStandIn.start();
        AppDriver.signIn(hub);
        driver = new AppDriver();
        new GetThingsTask(app, null).execute();
        AppSettings.getInstance(app).setTelevisionMode(true);
    }

    @After
    public void tearDown() {
        // Stops the hub's HTTP server so its port and thread do not outlive the test.
        hub.close();
    }

    /** Titles of the cards laid out on the screen, row by row. */
    private List<String> cards(View view) {
        // Walks the tree depth-first, with a card's own title ahead of anything below it and
        // children in index order, so the list follows the layout order; a view that is neither a
        // card nor a group adds nothing.
        List<String> titles = new ArrayList<>();
        if (view instanceof ImageCardView)
            titles.add(((ImageCardView) view).getTitleText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            titles.addAll(cards(((ViewGroup) view).getChildAt(i)));
        return titles;
    }

    /**
     * The toggle tests read a card's content text as the thing's state; if no card has the title,
     * findCard returns null and this throws a NullPointerException.
     */
    private String cardText(String title) {
        View root = driver.current().getWindow().getDecorView();
        return String.valueOf(findCard(root, title).getContentText());
    }

    private static ImageCardView findCard(View view, String title) {
        // Returns the first match of the same depth-first walk, so if two cards share a title the
        // earlier one wins.
        if (view instanceof ImageCardView && title.contentEquals(((ImageCardView) view).getTitleText()))
            return (ImageCardView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageCardView found = findCard(((ViewGroup) view).getChildAt(i), title);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void launcherOpensTheHomeWithThingsFromTheCacheSortedAndTheSettingsRow() {
        // With the hub closed before launch, any card shown can only come from the things loaded
        // in setUp.
        hub.close();
        driver.launch(LauncherActivity.class, new Intent());

        assertTrue(driver.current() instanceof TVMainActivity);
        List<String> cards = cards(driver.current().getWindow().getDecorView());
        // As many things as the screen's width takes (9 of the 15), sorted by label.
        assertEquals(Arrays.asList("Back Door", "Basement Leak", "Bedside Button", "Car", "Front Door Lock",
                "Garage Door", "Hall Light", "Hall Motion", "Heater Outlet"), cards.subList(0, 9));
        // Indices 9 to 12 are the settings row, which the walk reaches after the things row.
        assertEquals(Arrays.asList("View all things", "Refresh", "Configure", "Mobile view"), cards.subList(9, 13));
    }

    @Test
    public void viewAllThingsOpensTheGridOfEveryThing() {
        driver.launch(TVMainActivity.class, new Intent());
        driver.tap("View all things");
        driver.idle(500);

        assertTrue(driver.current() instanceof TVGridActivity);
        List<String> cards = cards(driver.current().getWindow().getDecorView());
        // The grid holds all 15 seeded things, against 9 on the home row; checking index 0 and
        // index 14 confirms the label order at both ends.
        assertEquals(15, cards.size());
        assertEquals("Back Door", cards.get(0));
        assertEquals("Water Main", cards.get(14));
        assertTrue(AppDriver.texts(driver.current().getWindow().getDecorView()).contains("Hall Light"));
    }

    @Test
    public void tappingASwitchOrLockCardTogglesItOnTheHubAndTheCard() {
        driver.launch(TVMainActivity.class, new Intent());
        driver.tap("Hall Light");
        // hub.state reads the hub's own record, which shows the command reached the hub; the next
        // line checks that the card shows the new state too.
        assertEquals("on", hub.state("loc-home", "dev-switch", "switch"));
        assertEquals("on", cardText("Hall Light"));

        driver.tap("Front Door Lock");
        assertEquals("unlocked", hub.state("loc-home", "dev-lock", "lock"));
        assertEquals("unlocked", cardText("Front Door Lock"));

        // A sensor has nothing to toggle: the tap is reported, not sent.
        driver.tap("Hall Motion");
        assertEquals("isToggleable = FALSE", CrashlyticsStandIn.reports.get(CrashlyticsStandIn.reports.size() - 1).getMessage());
    }

    /**
     * Flips the switch on the hub directly, not through the screen, so the card can only change by
     * a refresh; setLocation runs first so that the static toggle acts on loc-home.
     */
    private void switchHallLightOnTheHub() {
        new SmartThingsClient(app).setLocation("loc-home");
        SmartThingsClient.toggle("dev-switch");
    }

    @Test
    public void cardsFollowTheHubOnRefreshAndOnTheRefreshInterval() {
        // Stores a 10 s interval as a string under the preference the app reads; commit writes it
        // before the launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_refresh_millis", "10000").commit();
        driver.launch(TVMainActivity.class, new Intent());
        switchHallLightOnTheHub();
        driver.tap("Refresh");
        assertEquals("on", cardText("Hall Light"));

        // The refresher's first round comes 500 ms after the home shows, then one each interval.
        switchHallLightOnTheHub();
        driver.idle(500);
        assertEquals("off", cardText("Hall Light"));
        switchHallLightOnTheHub();
        // There are three flips in all. The first is seen at the Refresh tap, the second at the
        // first round at 500 ms. The third must not show at 9500 ms, because the next round is due
        // at 10500 ms, but does show after 1000 ms more.
        driver.idle(9000);
        assertEquals("off", cardText("Hall Light"));
        driver.idle(1000);
        assertEquals("on", cardText("Hall Light"));
    }

    @Test
    public void mobileViewLeavesTvModeForThePhoneScreens() {
        driver.launch(TVMainActivity.class, new Intent());
        driver.tap("Mobile view");

        assertTrue(driver.current() instanceof MainActivity);
        // The mode change is stored, not only navigated: the setting itself now reads off.
        assertFalse(AppSettings.getInstance(app).isTelevisionMode());
    }

    @Test
    public void onATvDeviceTheLauncherOpensTheHomeWithoutMobileView() {
        // TV mode is off here, so only the UiModeManager's television type can send the launcher
        // to the TV home.
        AppSettings.getInstance(app).setTelevisionMode(false);
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        driver.launch(LauncherActivity.class, new Intent());

        assertTrue(driver.current() instanceof TVMainActivity);
        List<String> cards = cards(driver.current().getWindow().getDecorView());
        // On a TV device the settings row ends with Configure, so Mobile view is not among the
        // last three cards.
        assertEquals(Arrays.asList("View all things", "Refresh", "Configure"), cards.subList(cards.size() - 3, cards.size()));
    }
}
