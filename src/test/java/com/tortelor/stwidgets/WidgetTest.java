/*
 * Adds widgets through AppDriver, which acts as the home-screen host, and finishes their
 * configuration screens by tapping. The tests then tap the widgets or broadcast widget lifecycle
 * intents to ThingWidget and TextValueWidget. Results are read from the views the
 * ShadowAppWidgetManager holds for each widget id, and from the hub of the SignedInHub rule. A
 * push registration id is stored before each test, and subscriptions made for a widget carry that
 * id. TextValueWidget redraws read from per-location things cache files, which some tests delete.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Settings.SettingsActivity;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.widgets.TextValueWidget;
import com.tortelor.stwidgets.widgets.TextValueWidgetConfigureActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Home-screen widgets: the host adds one, the app's screen sets it up, the user taps it. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    /**
     * getViewFor on this host returns the view currently applied to a widget id, which is how text
     * and images are read back.
     */
    private final ShadowAppWidgetManager host = AppDriver.widgetHost();

    @Before
    public void setUp() throws Exception {
        // What the push service stores once it has its registration id
        GcmHelper.storeRegistrationId(app, "reg-1");
    }

    /** A widget for the hall light with the command first offered, toggle. */
    private int addHallLightWidget() {
        // The returned id is the one used later for taps and views; the configuration screen is
        // left open for the taps that follow.
        int id = driver.addWidget(ThingWidget.class, ThingShortcutActivity.class);
        driver.tap("Switch");
        driver.tap("Save");
        return id;
    }

    private String text(int widget, int view) {
        // Fails with a ClassCastException if the view id is not a TextView.
        return ((TextView) host.getViewFor(widget).findViewById(view)).getText().toString();
    }

    @Test
    public void thingWidgetShowsItsThingAndRunsItsCommandWhenTapped() {
        int id = addHallLightWidget();
        assertEquals("Hall Light", text(id, R.id.appwidget_text));
        // Each subscription prints as thing/attribute/registration ids, so reg-1 from setUp shows
        // up here.
        assertEquals("[dev-switch/switch/[\"reg-1\"]]", signedIn.hub.subscriptions("loc-home").toString());

        driver.tapWidget(id);

        // The switch starts off, as the locked-tap test confirms, so on shows the tap's command
        // reached the hub.
        assertEquals("on", signedIn.hub.state("loc-home", "dev-switch", "switch"));
    }

    @Test
    public void widgetParametersReachTheTapAsSaved() {
        int id = driver.addWidget(ThingWidget.class, ThingShortcutActivity.class);
        driver.tap("Dimmer Switch");
        driver.tap("setLevel");
        // The override menu item exposes the parameter fields, and the add button brings up the
        // ones entered next.
        shadowOf(driver.current()).clickMenuItem(R.id.parameter_override);
        driver.current().findViewById(R.id.btn_parameter_add).performClick();
        driver.enter("Parameter 1", "55");
        driver.enter("Parameter 2", "slowly");
        driver.tap("Save");

        driver.tapWidget(id);

        // The tap broadcasts an intent, and the most recent one is taken as the tap's.
        Intent tap = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // 55 was saved as NUMBER and slowly as STRING, and the tap passes both kinds on in the
        // same order as the values.
        assertArrayEquals(new String[]{"NUMBER", "STRING"}, tap.getStringArrayExtra("arg_types"));
        assertArrayEquals(new String[]{"55", "slowly"}, tap.getStringArrayExtra("arguments"));
    }

    @Test
    public void removingTheWidgetRemovesItsSubscription() {
        int id = addHallLightWidget();

        // The deletion broadcast is addressed to ThingWidget with the widget's id, as a host sends
        // it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setClass(app, ThingWidget.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        driver.settle();

        assertEquals("[]", signedIn.hub.subscriptions("loc-home").toString());
    }

    @Test
    public void aLockedWidgetsKindBlocksTheTap() {
        int id = addHallLightWidget();
        // Resetting the trial status after setup leaves the WIDGETS kind locked by the time of the
        // tap.
        AppSettings.getInstance(app).resetTrialStatus(WidgetKind.WIDGETS);

        driver.tapWidget(id);

        // The blocked tap leaves the switch off, and the 8008 notification offers a trial instead.
        assertEquals("off", signedIn.hub.state("loc-home", "dev-switch", "switch"));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Start trial", shadowOf(notifications).getNotification(8008).actions[1].title.toString());
    }

    @Test
    public void backgroundRefreshRedrawsTheWidgetWithTheHubsState() throws Exception {
        driver.launch(SettingsActivity.class, new Intent());
        driver.tap("Widgets");
        // Background refresh is switched on in Settings before the widget is enabled.
        driver.tap("Background refresh");
        // ACTION_APPWIDGET_ENABLED is what a host sends before the first widget of a provider.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, ThingWidget.class));
        int id = addHallLightWidget();
        // The command is sent straight through the client, so the hub changes without any widget
        // tap. The widget only learns of the change through the refresh.
        new SmartThingsClient(app).setLocation("loc-home");
        SmartThingsClient.sendCommand("dev-switch", "on", null);

        // The refresh is triggered by sending the PendingIntent of the next scheduled alarm.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        driver.settle();

        ImageView background = host.getViewFor(id).findViewById(R.id.img_background);
        // The background image drawn after the refresh shows the switch's new state.
        assertEquals(R.drawable.ic_circle_colored, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    /** A text value widget for the cabin's porch temperature. */
    private int addPorchTemperatureWidget() {
        int id = driver.addWidget(TextValueWidget.class, TextValueWidgetConfigureActivity.class);
        driver.tap("Cabin");
        driver.tap("Porch Temperature");
        driver.tap("temperature");
        driver.tap("Add widget");
        return id;
    }

    /** The host asks for a redraw, which reads the thing from the things cache. */
    private void updateTextValueWidget(int id) {
        // Only this widget's id is listed in the update broadcast, so only this widget is redrawn.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, TextValueWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        driver.settle();
    }

    @Test
    public void textValueWidgetShowsTheValueWithItsUnitAndMarksACachedOne() {
        int id = addPorchTemperatureWidget();
        assertEquals("Porch Temperature", text(id, R.id.txt_thing_name));
        // Right after setup, the value shows with no mark.
        assertEquals("41", text(id, R.id.txt_value));
        assertEquals("F", text(id, R.id.txt_uom));

        updateTextValueWidget(id);

        // After a redraw from the cache, the same value is shown with a trailing star.
        assertEquals("41*", text(id, R.id.txt_value));
        // Setup also subscribes the porch thing's temperature at the cabin.
        assertTrue(signedIn.hub.subscriptions("loc-cabin").toString().contains("dev-temp/temperature"));
    }

    @Test
    public void textValueWidgetRedrawsWhileAnotherLocationHasNoThingsCache() {
        int id = addPorchTemperatureWidget();
        // Only the home cache is removed, and the cabin widget's redraw still finds its value.
        app.deleteFile("things_loc-home.json");

        updateTextValueWidget(id);

        assertEquals("41*", text(id, R.id.txt_value));
    }

    @Test
    public void addWidgetWithNoThingToPickKeepsTheScreenOpen() {
        // With the home cache removed there is no thing to pick on the configuration screen.
        app.deleteFile("things_loc-home.json");
        driver.addWidget(TextValueWidget.class, TextValueWidgetConfigureActivity.class);

        driver.tap("Add widget");

        // The screen has not started finishing, so the widget was not added.
        assertFalse(driver.current().isFinishing());
    }
}
