/*
 * Drives MainActivity end to end under Robolectric against a HubStandIn started fresh for each
 * test. Every test begins signed in through Settings. It then opens screens from the start drawer,
 * picks a location from the end drawer, and taps, long-presses or uses the menu. Each test checks
 * both what the screen shows and what the hub recorded. Subscription tests check three records
 * that must agree: the hub's list, the rows in the local SubscriptionDatabase and the marker icons
 * on the rows. Play services are shadowed by PlayServicesStandIn, and the qualifier fixes a 1080
 * by 1920 dp screen.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.SubscriptionDatabase;
import com.tortelor.stwidgets.model.Subscription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.HubStandIn;
import stubs.PlayServicesStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesStandIn.class, qualifiers = "w1080dp-h1920dp")
public class MainScreensTest {
    /**
     * The hub lists each subscription as thing/attribute/ followed by this JSON array of
     * registration ids; device-1 is the id handed to play services in signIn.
     */
    private static final String DEVICE = "[\"device-1\"]";
    private final Context context = RuntimeEnvironment.getApplication();
    private HubStandIn hub;
    private AppDriver driver;

    @Before
    public void signIn() throws Exception {
        // A new hub per test, closed in tearDown, so states, modes and subscriptions set in one
        // test do not carry into the next.
        hub = HubStandIn.start();
        AppDriver.useHub(hub);
        // Sets the registration id the app obtains, which is the one the subscription assertions
        // expect inside DEVICE.
        AppDriver.playServices("device-1");
        driver = new AppDriver();
        driver.launch(MainActivity.class, new Intent());
        // Authorizing from Settings signs the app in to the hub, and back returns to the main
        // screen, which shows the things list.
        driver.tap("Settings");
        driver.tap("Authorize things");
        driver.back();
    }

    @After
    public void tearDown() {
        hub.close();
    }

    /**
     * Opens the start-side drawer holding the screen rows, then taps the row with that label.
     */
    private void open(String row) {
        driver.openDrawer(Gravity.START);
        driver.tap(row);
    }

    private List<String> texts() {
        return AppDriver.texts(driver.screen());
    }

    /**
     * Locations sit in the end-side drawer; closing the drawers afterwards leaves the list
     * uncovered for the next text read.
     */
    private void pick(String location) {
        driver.openDrawer(Gravity.END);
        driver.tap(location);
        driver.closeDrawers();
    }

    /** The texts on the thing's card. */
    private List<String> texts(String thing) {
        // Only the texts inside that thing's row. Index 0 is the label and index 1 the state, as
        // the assertions below rely on.
        return AppDriver.texts(driver.rowOf(thing));
    }

    /**
     * The long press opens the row's context menu, and the item is then tapped in it.
     */
    private void choose(String row, String item) {
        driver.longPress(row);
        driver.tap(item);
    }

    /**
     * Reads what the app stored locally through its own SubscriptionDatabase, opened and closed
     * around the single read.
     */
    private List<Subscription> stored() {
        SubscriptionDatabase db = new SubscriptionDatabase(context);
        db.open();
        List<Subscription> all = db.getAllSubscriptions();
        db.close();
        return all;
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        // Right after sign-in the main screen lists the home location's things.
        assertTrue(texts().contains("Hall Light"));
        open("Phrases");
        assertTrue(texts().containsAll(Arrays.asList("Good Morning", "Good Night")));
        open("Modes");
        assertTrue(texts().containsAll(Arrays.asList("Home", "Away", "Night")));
        open("Subscriptions");
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.fab_add_subscription).getVisibility());

        open("Send feedback");
        // Feedback goes out through a chooser started outside the app; the mail itself is the
        // chooser's EXTRA_INTENT, and the address is the first entry of EXTRA_EMAIL.
        Intent mail = driver.startedOutside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@widgets.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        open("About");
        // About shows a dialog whose WebView loads a bundled page.
        WebView page = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        assertEquals("file:///android_asset/html/index.html", shadowOf(page).getLastLoadedUrl());
        // Opening the asset throws if the page the dialog loaded is missing from assets, so this
        // line fails the test in that case.
        context.getAssets().open("html/index.html").close();
    }

    @Test
    public void theFilterShowsThePickedLocationsItemsAndKeepsThePick() {
        // Picking Cabin swaps the home things for Cabin's, and the modes list no longer offers
        // Night.
        pick("Cabin");
        assertTrue(texts().contains("Water Main"));
        assertFalse(texts().contains("Hall Light"));
        open("Modes");
        assertFalse(texts().contains("Night"));
        driver.tap("Home");
        // The mode is set on the picked location, loc-cabin, and not on the home one.
        assertEquals("Home", hub.currentMode("loc-cabin"));

        // The pick is saved in AppSettings, so a second launch with a new driver opens straight on
        // Cabin's things.
        assertEquals("loc-cabin", AppSettings.getInstance(context).getSelectedLocationId());
        AppDriver again = new AppDriver();
        again.launch(MainActivity.class, new Intent());
        assertTrue(AppDriver.texts(again.screen()).contains("Water Main"));
    }

    @Test
    public void aScreenPickedAfterOneTheLaunchAskedForOutlastsARecreate() {
        // The launch asks for drawer position 5 through the extra. Phrases is picked afterwards,
        // and after the recreate that later pick must still be shown rather than the position from
        // the intent.
        driver.launch(MainActivity.class, new Intent().putExtra("selected_navigation_drawer_position", 5));
        open("Phrases");
        driver.current().recreate();
        // settle lets the recreated activity finish loading before its texts are read.
        driver.settle();
        assertTrue(texts().contains("Good Morning"));
    }

    @Test
    public void refreshAndAutoRefreshShowTheHubsState() {
        new SmartThingsClient(context).setLocation("loc-home");
        // The switch is changed on the hub directly, so the card stays Off until Refresh loads the
        // new state.
        SmartThingsClient.sendCommand("dev-switch", "on", null);
        assertEquals("Off", texts("Hall Light").get(1));
        driver.menu("Refresh");
        assertEquals("On", texts("Hall Light").get(1));

        driver.menu("Auto refresh");
        assertTrue(AppSettings.getInstance(context).isAutoRefreshEnabled());
        SmartThingsClient.sendCommand("dev-switch", "off", null);
        // Moves the main looper's clock on one minute so the pending auto refresh runs without
        // waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        driver.settle();
        assertEquals("Off", texts("Hall Light").get(1));

        // Turned off and on again on the routines list, it must not fill that list with things.
        open("Phrases");
        // Two toggles leave auto refresh on. The list must then hold only the two routines and the
        // title text, with no things added by the refresh.
        driver.menu("Auto refresh");
        driver.menu("Auto refresh");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        driver.settle();
        assertEquals(Arrays.asList("Good Morning", "Good Night", "ST Widgets"), texts());
    }

    @Test
    public void tappingARowTogglesRunsOrSetsIt() {
        // Tapping a switch row toggles it on the hub. Back Door cannot be toggled this way, so
        // tapping it only shows the hint toast.
        driver.tap("Hall Light");
        assertEquals("on", hub.state("loc-home", "dev-switch", "switch"));
        driver.tap("Back Door");
        assertEquals(context.getString(R.string.try_tapping_switch_device), ShadowToast.getTextOfLatestToast());
        open("Phrases");
        driver.tap("Good Morning");
        // The hub records the id of each routine run, per location.
        assertEquals(Arrays.asList("rt-morning"), hub.routinesRun("loc-home"));
        open("Modes");
        driver.tap("Away");
        assertEquals("Away", hub.currentMode("loc-home"));
    }

    @Test
    public void controlCardsChangeTheHubsDevices() {
        // tapIn taps a control inside the named thing's card; each tap is checked against the
        // attribute the hub now holds.
        driver.tapIn("Hall Light", "On");
        assertEquals("on", hub.state("loc-home", "dev-switch", "switch"));
        assertEquals("On", texts("Hall Light").get(1));
        driver.tapIn("Front Door Lock", "Unlock");
        assertEquals("unlocked", hub.state("loc-home", "dev-lock", "lock"));
        driver.tapIn("Garage Door", "Open");
        assertEquals("open", hub.state("loc-home", "dev-garage", "door"));
        driver.slide("Living Room Dimmer", 75);
        assertEquals("75", hub.state("loc-home", "dev-dimmer", "level"));
        driver.tapIn("Living Room Dimmer", "Off");
        assertEquals("off", hub.state("loc-home", "dev-dimmer", "switch"));
        // One raise lands on 71 and a second on 72, one degree per tap. The card shows the value
        // with °F.
        driver.tapIn("Thermostat", "Raise temperature");
        assertEquals("71", hub.state("loc-home", "dev-thermostat", "heatingSetpoint"));
        assertTrue(texts("Thermostat").contains("71°F"));
        driver.tapIn("Thermostat", "Raise temperature");
        assertEquals("72", hub.state("loc-home", "dev-thermostat", "heatingSetpoint"));
        driver.tapIn("Thermostat", "Cool");
        assertEquals("cool", hub.state("loc-home", "dev-thermostat", "thermostatMode"));
        // After switching to cool, the refresh gives the card the cooling state, so lower now
        // changes coolingSetpoint, here to 75.
        driver.menu("Refresh");
        driver.tapIn("Thermostat", "Lower temperature");
        assertEquals("75", hub.state("loc-home", "dev-thermostat", "coolingSetpoint"));
        driver.tapIn("Living Room TV", "PowerOff");
        // With the TV off, tapping an activity's name sets the hub's currentActivity to that
        // activity's id.
        driver.tap("Listen to Music");
        assertEquals("102", hub.state("loc-home", "dev-harmony", "currentActivity"));

        pick("Cabin");
        driver.tapIn("Water Main", "Close");
        assertEquals("closed", hub.state("loc-cabin", "dev-valve", "valve"));
        // A device type the app has no card for offers to mail its details. The subject is the
        // unknown-device string and the body names the type.
        driver.tapIn("Speaker", "Send device details to the developer");
        Intent mail = driver.startedOutside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.feedback_email_subject_unknown_device), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Type: Speaker"));
    }

    @Test
    public void readOnlyCardsShowTheirStates() {
        assertEquals(Arrays.asList("Hall Motion", "No Motion"), texts("Hall Motion"));
        assertEquals(Arrays.asList("Back Door", "Closed"), texts("Back Door"));
        // The battery icon shows on Hall Motion's card and is gone on Back Door's.
        assertEquals(View.VISIBLE, driver.rowOf("Hall Motion").findViewById(R.id.imgBattery).getVisibility());
        assertEquals(View.GONE, driver.rowOf("Back Door").findViewById(R.id.imgBattery).getVisibility());
        pick("Cabin");
        assertEquals(Arrays.asList("Car", "Not Present"), texts("Car"));
        assertEquals(Arrays.asList("Basement Leak", "Dry"), texts("Basement Leak"));
        // The card lists humidity before temperature: 63% then 41°.
        assertEquals(Arrays.asList("Porch Temperature", "63%", "41°"), texts("Porch Temperature"));
    }

    @Test
    public void thermostatButtonsStopOutsideTheSetpointLimits() {
        new SmartThingsClient(context).setLocation("loc-home");
        // Sets a 59 heating setpoint on the hub and refreshes: lower is disabled and raise
        // enabled. At 101 it is the other way round, so the buttons stop at the low and high
        // limits.
        SmartThingsClient.sendCommand("dev-thermostat", "setHeatingSetpoint", new Object[]{59});
        driver.menu("Refresh");
        assertFalse(driver.rowOf("Thermostat").findViewById(R.id.btn_lower).isEnabled());
        assertTrue(driver.rowOf("Thermostat").findViewById(R.id.btn_raise).isEnabled());

        SmartThingsClient.sendCommand("dev-thermostat", "setHeatingSetpoint", new Object[]{101});
        driver.menu("Refresh");
        assertTrue(driver.rowOf("Thermostat").findViewById(R.id.btn_lower).isEnabled());
        assertFalse(driver.rowOf("Thermostat").findViewById(R.id.btn_raise).isEnabled());
    }

    @Test
    public void subscribingToAThingsAttributeAndUnsubscribing() {
        choose("Hall Light", "Subscribe to switch");
        // One subscribe registers on the hub, stores a row with typeFlag 1 and shows the
        // subscribed icon; the unsubscribe below must undo all three.
        assertEquals(Arrays.asList("dev-switch/switch/" + DEVICE), hub.subscriptions("loc-home"));
        assertEquals(1, stored().get(0).typeFlag);
        assertEquals(View.VISIBLE, driver.rowOf("Hall Light").findViewById(R.id.imgSubscribed).getVisibility());

        choose("Hall Light", "Unsubscribe from switch");
        assertEquals(Collections.emptyList(), hub.subscriptions("loc-home"));
        assertEquals(Collections.emptyList(), stored());
        assertEquals(View.GONE, driver.rowOf("Hall Light").findViewById(R.id.imgSubscribed).getVisibility());
    }

    @Test
    public void unsubscribingOneAttributeKeepsTheOthers() {
        choose("Thermostat", "Subscribe to thermostatMode");
        choose("Thermostat", "Subscribe to temperature");
        // Only the thermostatMode entry goes. The temperature entry stays on the hub and is the
        // first stored row.
        choose("Thermostat", "Unsubscribe from thermostatMode");
        assertEquals(Arrays.asList("dev-thermostat/temperature/" + DEVICE), hub.subscriptions("loc-home"));
        assertEquals("temperature", stored().get(0).attribute);
    }

    @Test
    public void aSubscriptionAWidgetUsesIsRemovedOnlyAfterConfirming() {
        SubscriptionDatabase db = new SubscriptionDatabase(context);
        db.open();
        // A widget already using dev-switch's switch is stored first, so the subscription made
        // next gets typeFlag 3 instead of 1 and its row shows the widget icon too.
        db.insertWidget(7, "Hall", "dev-switch", "on", "switch", "0");
        db.close();
        choose("Hall Light", "Subscribe to switch");
        assertEquals(3, stored().get(0).typeFlag);

        open("Subscriptions");
        View row = driver.rowOf("Hall Light / switch");
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_subscribed).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.img_widget).getVisibility());
        driver.tap("Hall Light / switch");
        // A plain tap only hints that a long press unsubscribes.
        assertEquals(context.getString(R.string.long_press_to_unsubscribe), ShadowToast.getTextOfLatestToast());

        choose("Hall Light / switch", "Unsubscribe");
        // No keeps the hub's subscription. Yes removes it from the hub and from the list.
        driver.tap(context.getString(android.R.string.no));
        assertEquals(1, hub.subscriptions("loc-home").size());
        choose("Hall Light / switch", "Unsubscribe");
        driver.tap(context.getString(android.R.string.yes));
        assertEquals(Collections.emptyList(), hub.subscriptions("loc-home"));
        assertFalse(texts().contains("Hall Light / switch"));
    }

    @Test
    public void locationSubscriptionsFromModesRoutinesAndTheAddMenu() {
        open("Modes");
        choose("Night", "Subscribe to mode changes");
        open("Phrases");
        choose("Good Night", "Subscribe to executed routines");
        open("Subscriptions");
        // The add menu's shm item subscribes to alarmSystemStatus. Location subscriptions use
        // location as the thing and are listed under the location name Home.
        driver.tap(R.id.shm);
        assertEquals(Arrays.asList("location/mode/" + DEVICE, "location/routineExecuted/" + DEVICE,
                "location/alarmSystemStatus/" + DEVICE), hub.subscriptions("loc-home"));
        assertTrue(texts().containsAll(Arrays.asList("Home / mode", "Home / alarmSystemStatus")));

        open("Modes");
        choose("Night", "Unsubscribe from mode changes");
        // Removing the mode subscription leaves the routine and alarm ones, on the hub and in
        // storage alike.
        assertEquals(2, hub.subscriptions("loc-home").size());
        assertEquals(2, stored().size());
    }

    @Test
    public void moreInfoShowsASubscriptionsDetailsWhenTurnedOn() {
        // With more_info_enabled set, the context menu has More info, whose text lists the stored
        // fields.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("more_info_enabled", true).commit();
        choose("Hall Light", "Subscribe to switch");
        open("Subscriptions");
        choose("Hall Light / switch", "More info");
        assertTrue(texts().get(0).contains("Attribute: switch\nType Flag: 1\nLocation ID: loc-home"));
    }

    @Test
    public void moreInfoOnARefreshedSubscriptionWithoutStoredDetailsShowsNothing() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("more_info_enabled", true).commit();
        new SmartThingsClient(context).setLocation("loc-home");
        // The list keeps the hub's registration ids ignoring case; the stored details do not.
        SmartThingsClient.subscribe("dev-switch", "switch", "DEVICE-1");
        open("Subscriptions");
        // Refresh builds the list from the hub's entry. More info finds no stored details for it
        // and the list stays on screen.
        driver.menu("Refresh");
        choose("Hall Light / switch", "More info");
        assertTrue(texts().contains("Hall Light / switch"));
    }

    @Test
    public void subscribingNeedsPlayServicesAndARegistrationId() {
        // Without the play services package, subscribing shows a dialog and nothing reaches the
        // hub.
        shadowOf(context.getPackageManager()).removePackage(PlayServicesStandIn.SERVICES_PACKAGE);
        choose("Hall Light", "Subscribe to switch");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.emptyList(), hub.subscriptions("loc-home"));

        ShadowDialog.getLatestDialog().dismiss();
        // With an empty registration id, subscribing registers nothing, posts one notification and
        // leaves the stored id empty.
        AppDriver.playServices("");
        choose("Hall Light", "Subscribe to switch");
        assertEquals(Collections.emptyList(), hub.subscriptions("loc-home"));
        assertEquals(1, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        assertEquals("", GcmHelper.getRegistrationId(context));
    }
}
