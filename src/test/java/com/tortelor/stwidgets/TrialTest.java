/*
 * Exercises the trial and ownership gate in front of CommandDispatcher.runFromBundle and
 * TrialManager, without any hub. The AsyncTask executor is replaced so that command tasks collect
 * in a list instead of running, and the size of that list shows whether a command got past the
 * gate. A blocked run posts the notification under id 8008, and its actions show what is on offer.
 * Trial and ownership state is set and read through AppSettings, or written straight into the
 * UNLOCKS preferences.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.CommandDispatcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    private Application app;
    /** Command tasks handed to the background instead of going to the hub. */
    private final List<Runnable> sent = new ArrayList<>();

    @Before
    public void holdCommands() {
        app = RuntimeEnvironment.getApplication();
        // The tasks are only queued and never run, so a passed command reaches no network. A new
        // list is made for each test.
        ShadowPausedAsyncTask.overrideExecutor(sent::add);
    }

    /** What a home-screen shortcut to switch a thing on carries. */
    private static Bundle shortcut() {
        Bundle extras = new Bundle();
        // No hub is involved and the tasks never run, so thing-1 does not need to exist anywhere.
        extras.putString("thingID", "thing-1");
        extras.putString("command", "on");
        return extras;
    }

    private Notification trialNotification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8008);
    }

    @Test
    public void lockedWidgetsBlockTheShortcutAndOfferPurchaseOrTrial() {
        // false means the gate stopped the shortcut before any task was created.
        assertFalse(CommandDispatcher.runFromBundle(app, WidgetKind.WIDGETS, shortcut()));

        assertTrue(sent.isEmpty());
        Notification notification = trialNotification();
        // Purchase comes first and Start trial second; the next test relies on this order when it
        // sends actions[1].
        assertEquals(2, notification.actions.length);
        assertEquals("Purchase", notification.actions[0].title.toString());
        assertEquals("Start trial", notification.actions[1].title.toString());
    }

    @Test
    public void startTrialFromTheNotificationLetsTheShortcutRun() throws Exception {
        CommandDispatcher.runFromBundle(app, WidgetKind.WIDGETS, shortcut());

        // actions[1] is Start trial. Idling the main looper lets the sent intent be handled before
        // the trial state is read.
        trialNotification().actions[1].actionIntent.send();
        ShadowLooper.idleMainLooper();

        assertTrue(AppSettings.getInstance(app).isTrialStarted(WidgetKind.WIDGETS));
        assertTrue(CommandDispatcher.runFromBundle(app, WidgetKind.WIDGETS, shortcut()));
        // The single queued task comes from this second run, because the first one was blocked.
        assertEquals(1, sent.size());
    }

    @Test
    public void anExhaustedTrialOffersOnlyPurchase() {
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms. The L keeps the product in long arithmetic.
        long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
        // The key is trial_start_ followed by the kind's value. commit writes it synchronously, so
        // the check below already sees the old start.
        app.getSharedPreferences("UNLOCKS", Context.MODE_PRIVATE).edit()
                .putLong("trial_start_" + WidgetKind.TASKER_PLUGINS.value, eightDaysAgo).commit();

        assertFalse(CommandDispatcher.runFromBundle(app, WidgetKind.TASKER_PLUGINS, shortcut()));
        assertTrue(sent.isEmpty());
        // The notification is still posted, but it has no actions because there is no trial left
        // to start.
        assertNull(trialNotification().actions);

        Activity activity = new AppDriver().launch(MainActivity.class, new Intent());
        assertFalse(new TrialManager(activity).checkAccess(WidgetKind.TASKER_PLUGINS, false));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only the positive button is shown, so the dialog offers purchase alone.
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
    }

    @Test
    public void anOwnedKindRunsWithoutAPrompt() {
        AppSettings.getInstance(app).setKindOwned(WidgetKind.WIDGETS, true);

        assertTrue(CommandDispatcher.runFromBundle(app, WidgetKind.WIDGETS, shortcut()));
        assertEquals(1, sent.size());
        // An owned kind passes without posting the 8008 notification at all.
        assertNull(trialNotification());
    }

    @Test
    public void resetTrialForgetsBothTrials() {
        AppSettings settings = AppSettings.getInstance(app);
        settings.setTrialStarted(WidgetKind.WIDGETS);
        settings.setTrialStarted(WidgetKind.TASKER_PLUGINS);

        // A single reset clears the start of both kinds and posts its notice under the same
        // notification id.
        new TrialManager(app).resetTrial();

        assertFalse(settings.isTrialStarted(WidgetKind.WIDGETS));
        assertFalse(settings.isTrialStarted(WidgetKind.TASKER_PLUGINS));
        assertEquals("Trial status has been reset",
                trialNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
