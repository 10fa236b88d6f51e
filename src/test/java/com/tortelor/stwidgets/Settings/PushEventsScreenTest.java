/*
 * Checks Settings › Push events against PingStandIn and MessagingStandIn. The screen shows the
 * current messaging token and can copy it. A test ping goes through the ping service and comes
 * back to the screen, and refusals and failures are shown. The SignedInHub rule signs in before
 * each test. setUp points the app at the ping service and issues the first token, fcm-token-1. A
 * second token, fcm-token-2, is expected to move the hub's subscriptions to it.
 */
package com.tortelor.stwidgets.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.tortelor.stwidgets.AppDriver;
import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.MainActivity;
import com.tortelor.stwidgets.SignedInHub;
import com.tortelor.stwidgets.ThingShortcutActivity;
import com.tortelor.stwidgets.ThingWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

import stubs.MessagingStandIn;
import stubs.PingStandIn;

/** Settings › Push events against the ping and messaging stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PushEventsScreenTest {
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();
    /**
     * Created with the test instance so setUp can hand it to the ping service.
     */
    private final MessagingStandIn messaging = MessagingStandIn.start();
    private PingStandIn ping;

    @Before
    public void setUp() throws Exception {
        ping = PingStandIn.start(messaging);
        AppDriver.usePing(ping);
        // Issues fcm-token-1; settle lets the app store it before any screen opens.
        messaging.newToken();
        driver.settle();
    }

    @After
    public void tearDown() {
        ping.close();
    }

    /**
     * Relaunches MainActivity and walks to the screen, then returns all its visible text.
     */
    private String screen() {
        driver.launch(MainActivity.class, new Intent());
        driver.tap("Settings");
        driver.tap("Push events");
        return text();
    }

    private String text() {
        return String.join("\n", AppDriver.texts(driver.current().getWindow().getDecorView()));
    }

    @Test
    public void theTestPingReachesTheServiceAndItsPingReachesTheScreen() throws Exception {
        assertTrue(screen().contains("FCM ID: fcm-token-1"));
        driver.tap("Copy ID to clipboard");
        driver.tap("Send test message");
        // The reply arrives asynchronously, so the test waits for the success text before
        // checking.
        driver.waitFor("SUCCESS!");

        assertEquals(List.of("fcm-token-1"), ping.pinged());
        assertTrue(text().contains("Post successful."));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("fcm-token-1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aPingTheServiceRefusesShowsItsError() throws Exception {
        // The ping service refuses an id it does not know with 404, which the screen shows as a
        // post error.
        GcmHelper.storeRegistrationId(app, "fcm-token-lost");
        screen();
        driver.tap("Send test message");
        driver.waitFor("Post error.");

        assertTrue(text().contains("Code 404"));
        assertFalse(text().contains("SUCCESS!"));
    }

    @Test
    public void aPingFailingWithoutAMessageShowsTheFailure() throws Exception {
        // A gzip reply with no body fails with an EOFException that carries no message.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers any path with a gzip header and no body.
        broken.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        broken.start();
        // Points the app's ping URL at this server; the port is the free one chosen by binding to
        // 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ping_base_url", "http://127.0.0.1:" + broken.getAddress().getPort()).commit();
        try {
            screen();
            driver.tap("Send test message");
            driver.waitFor("FAILURE");
        } finally {
            // Stopped in finally so a failed wait does not leave the server running.
            broken.stop(0);
        }
        assertTrue(text().contains("java.io.EOFException"));
    }

    @Test
    public void aNewIdMovesTheHubsSubscriptionsToIt() {
        // Saving a widget for the switch subscribes dev-switch under the current token.
        driver.addWidget(ThingWidget.class, ThingShortcutActivity.class);
        driver.tap("Switch");
        driver.tap("Save");
        assertEquals("[dev-switch/switch/[\"fcm-token-1\"]]", signedIn.hub.subscriptions("loc-home").toString());

        screen();
        // Requesting a new ID brings fcm-token-2, and the hub's subscription moves to it.
        driver.tap("Request a new ID");

        assertEquals("[dev-switch/switch/[\"fcm-token-2\"]]", signedIn.hub.subscriptions("loc-home").toString());
        assertTrue(text().contains("FCM ID: fcm-token-2"));
    }
}
