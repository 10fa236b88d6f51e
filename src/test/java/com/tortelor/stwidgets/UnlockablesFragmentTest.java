/*
 * Reaches UnlockablesFragment the way a user of a locked kind does. checkAccess fails, the
 * dialog's positive button is pressed, and MainActivity shows the fragment in R.id.container. With
 * no store available, billing setup ends in a toast and neither kind becomes purchased. The tests
 * also compare the drawer lock on this path with a launcher start, and feed a purchase with a bad
 * signature straight to the billing helper's listener.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.TrialManager;
import com.tortelor.stwidgets.model.WidgetKind;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UnlockablesFragmentTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** Taps Purchase in the dialog a locked kind shows, and opens the screen it leads to. */
    private UnlockablesFragment openFromTrialDialog(WidgetKind kind) {
        AppDriver driver = new AppDriver();
        Activity configuring = driver.launch(MainActivity.class, new Intent());
        // On a fresh app neither kind is owned or trialled, so access is refused and the purchase
        // dialog appears.
        assertFalse(new TrialManager(configuring).checkAccess(kind, false));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settling lets the activity the button starts come up and attach its fragment before it
        // is looked up.
        driver.settle();
        MainActivity main = (MainActivity) driver.current();
        // The cast only holds because the purchase path puts UnlockablesFragment in
        // R.id.container.
        return (UnlockablesFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void withNoStoreTheUnlockScreenLeavesBothKindsUnowned() {
        openFromTrialDialog(WidgetKind.WIDGETS);

        // The toast is checked by its prefix only, since the failure details follow it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Problem setting up In-App Billing"));
        AppSettings settings = AppSettings.getInstance(app);
        assertFalse(settings.isPurchased(WidgetKind.WIDGETS));
        assertFalse(settings.isPurchased(WidgetKind.TASKER_PLUGINS));
    }

    @Test
    public void thePurchaseScreenFromTheTrialDialogLocksTheNavigationDrawerAndTheLauncherDoesNot() {
        DrawerLayout locked = openFromTrialDialog(WidgetKind.WIDGETS).getActivity().findViewById(R.id.drawer_layout);
        // Coming from the trial dialog, the drawer stays locked closed so the user cannot leave
        // through it.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, locked.getDrawerLockMode(GravityCompat.START));
        assertFalse(locked.isDrawerOpen(GravityCompat.START));

        // A launcher start with ACTION_MAIN builds the same layout, but its drawer is left
        // unlocked.
        DrawerLayout launched = new AppDriver().launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN)).findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, launched.getDrawerLockMode(GravityCompat.START));
    }

    @Test
    public void aPurchaseWithABadSignatureIsRefused() throws Exception {
        UnlockablesFragment fragment = openFromTrialDialog(WidgetKind.TASKER_PLUGINS);
        // Starting the Tasker purchase and idling the looper lets the click's posted work finish
        // before the result is handed in.
        fragment.taskerButton.performClick();
        ShadowLooper.idleMainLooper();

        // The purchase JSON names the tasker_plugins product, and its signature is the string bad.
        Purchase handedIn = new Purchase("{\"productId\":\"tasker_plugins\",\"purchaseToken\":\"t\"}", "bad");
        // Calling the listener directly acts as if the store had returned OK with this purchase,
        // so the signature check is the only thing left to refuse it.
        fragment.billingHelper.onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                Collections.singletonList(handedIn));

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error purchasing: Signature verification failed"));
        assertFalse(AppSettings.getInstance(app).isPurchased(WidgetKind.TASKER_PLUGINS));
        // The button keeps its purchase text, because nothing was unlocked.
        assertEquals(app.getString(R.string.purchase), fragment.taskerButton.getText().toString());
    }
}
