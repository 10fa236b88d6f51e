package com.tortelor.stwidgets.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import com.tortelor.stwidgets.AppDriver;
import com.tortelor.stwidgets.MainActivity;
import com.tortelor.stwidgets.ModeChangeActivity;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.SignedInHub;
import com.tortelor.stwidgets.ThingShortcutActivity;
import com.tortelor.stwidgets.ThingStateActivity;
import com.tortelor.stwidgets.ThingWidget;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.MessagingStandIn;

/** Push messages as Firebase hands them to the app: widgets, Tasker queries, debug notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    private final MessagingStandIn messaging = MessagingStandIn.start();

    @Before
    public void setUp() {
        // Without a token, push would have no address to send to; settle lets the app handle the
        // new token before the test runs.
        messaging.newToken();
        driver.settle();
    }

    /**
     * Arguments alternate key, value, so push("source", "PING", "value", "pong") gives
     * {source=PING, value=pong}; an odd count throws at keysAndValues[i + 1]. LinkedHashMap keeps
     * the pairs in the order given.
     */
    private void push(String... keysAndValues) {
        Map<String, String> data = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        messaging.send(messaging.token(), data);
        // Settling runs the app's handling of the message, so the assertions that follow see its
        // results.
        driver.settle();
    }

    /** The pass-through data of each Tasker query the app asked for, with the screen it names. */
    private List<Bundle> queries(Class<?> screen) {
        List<Bundle> queries = new ArrayList<>();
        // The recorded broadcasts cover the whole test in send order, so index 0 is the earliest
        // matching query. A broadcast matches only if its action is the query request and its
        // activity extra equals the screen's class name.
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(sent.getAction())
                    && screen.getName().equals(sent.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY")))
                queries.add(sent.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA"));
        return queries;
    }

    @Test
    public void aDeviceMessageRedrawsTheWidgetOfItsThingAndQueuesTheThingStateQuery() {
        // The taps go to the configure screen that addWidget opens: they pick the entry labelled
        // Switch and save it, tying the widget to dev-switch.
        int id = driver.addWidget(ThingWidget.class, ThingShortcutActivity.class);
        driver.tap("Switch");
        driver.tap("Save");

        push("source", "DEVICE", "thingID", "dev-switch", "name", "switch", "value", "on", "locationId", "loc-home");

        ImageView background = AppDriver.widgetHost().getViewFor(id).findViewById(R.id.img_background);
        // An "on" value must leave the background drawn from ic_circle_colored.
        assertEquals(R.drawable.ic_circle_colored, shadowOf(background.getDrawable()).getCreatedFromResId());
        Bundle query = queries(ThingStateActivity.class).get(0);
        assertEquals("dev-switch", query.getString("thingID"));
        assertEquals("on", query.getString("value"));
    }

    @Test
    public void aLocationModeMessageQueuesTheModeChangeQuery() {
        push("source", "LOCATION", "name", "mode", "value", "Night", "locationId", "loc-home");

        assertEquals("Night", queries(ModeChangeActivity.class).get(0).getString("value"));
    }

    @Test
    public void aMessageWithoutSourceIsADeviceOneAndOtherSourcesOrLocationNamesQueueNothing() {
        // Of these three messages only the first queues a query: with no source it counts as a
        // device message. A lower-case "device" source and a LOCATION message named temperature
        // queue nothing at all.
        push("thingID", "dev-switch", "name", "switch", "value", "on");
        push("source", "device", "thingID", "dev-switch", "name", "switch", "value", "off");
        push("source", "LOCATION", "name", "temperature", "value", "20");

        assertEquals(1, queries(ThingStateActivity.class).size());
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> "com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(sent.getAction())).count());
    }

    @Test
    public void aQueryCarriesNoKeyOfAnEarlierMessage() {
        push("thingID", "dev-switch", "name", "switch", "value", "on", "data", "{\"by\":\"hand\"}");
        push("thingID", "dev-switch", "name", "switch", "value", "off");

        // Index 1 is the query from the second message, which must not keep the first message's
        // "data" key.
        assertNull(queries(ThingStateActivity.class).get(1).getString("data"));
    }

    @Test
    public void theScreensDebugCheckboxShowsEachMessageAsANotification() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push("source", "PING", "value", "pong");
        // While the debug setting is off, a push shows no notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        driver.launch(MainActivity.class, new Intent());
        driver.tap("Settings");
        driver.tap("Push events");
        driver.tap("Show a notification for every push event received");
        push("source", "PING", "value", "pong");

        // The message is expected to appear as notification id 1 on the general channel, with the
        // message's values in its text.
        Notification shown = shadowOf(notifications).getNotification(1);
        assertTrue(shown.extras.getString(Notification.EXTRA_TEXT).contains("value=pong"));
        assertEquals("st_general_notifications", shown.getChannelId());
    }
}
