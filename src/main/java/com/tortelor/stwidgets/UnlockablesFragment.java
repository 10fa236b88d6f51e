/*
 * Shows the purchase screen for three unlockable kinds (widgets, Tasker plugins and a Google
 * placeholder) and keeps their buttons, prices and stored ownership in step with the billing
 * inventory. onCreateView binds the views and calls startBilling. Once setup succeeds,
 * refreshInventoryListener reads purchases and writes any changed ownership to AppSettings. If
 * something is still unowned, it calls loadInventory, whose initialInventoryListener fills in
 * prices. Buttons go through onPurchaseClick to launchPurchase, and purchaseListener records the
 * result; a bought placeholder can be consumed, which consumeListener undoes. Every listener
 * shares the has* flags and view fields, so the views must be bound before billing starts.
 */
package com.tortelor.stwidgets;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.billing.BillingCache;
import com.tortelor.stwidgets.billing.BillingHelper;
import com.tortelor.stwidgets.billing.BillingResult;
import com.tortelor.stwidgets.billing.Purchase;
import com.tortelor.stwidgets.model.WidgetKind;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class UnlockablesFragment extends Fragment {
    BillingHelper billingHelper;
    /**
     * Ownership flags as last reported by the billing cache. Both inventory listeners overwrite
     * them on success, and they start false so nothing counts as owned before a query returns.
     */
    boolean hasWidgets = false;
    boolean hasTaskerPlugins = false;
    boolean hasGooglePlaceholder = false;
    Button widgetsButton, taskerButton, googlePlaceholderButton;
    TextView placeholderStatusText;
    TextView widgetsPriceText, taskerPriceText;
    ProgressBar progressBar;
    View placeholderLayout;
    /**
     * Handles the full query started by loadInventory. Unlike the refresh listener, it fills in
     * prices and placeholder status and does not write ownership to settings. It hides the
     * progress bar before checking the result, so both failure and success end the loading state.
     */
    BillingHelper.InventoryListener initialInventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, BillingCache cache) {
            progressBar.setVisibility(View.GONE);
            if (result.isFailure()) {
                Timber.tag("UnlockablesFragment").d("Could not get SKU details: " + result.getMessage());
                Toast.makeText(getActivity(), "Could not get SKU details: " + result.getMessage(), Toast.LENGTH_LONG).show();
            } else {
                hasWidgets = cache.hasPurchase(WidgetKind.WIDGETS.value);
                hasTaskerPlugins = cache.hasPurchase(WidgetKind.TASKER_PLUGINS.value);
                hasGooglePlaceholder = cache.hasPurchase(WidgetKind.GOOGLE_PLACEHOLDER.value);
                UnlockablesFragment fragment;
                // The placeholder has three cases. If it is owned, a tap consumes it. If it is
                // unowned but has SKU details, the price is shown. If there are no details, the
                // button is disabled and marked not found in red.
                if (hasGooglePlaceholder) {
                    googlePlaceholderButton.setText("Consume Google Placeholder");
                    final Purchase purchase = cache.getPurchase(WidgetKind.GOOGLE_PLACEHOLDER.value);
                    fragment = UnlockablesFragment.this;
                    googlePlaceholderButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Toast.makeText(fragment.getActivity(), "Consuming...", Toast.LENGTH_SHORT).show();
                            billingHelper.consume(purchase, consumeListener);
                        }
                    });
                } else if (cache.hasSkuDetails(WidgetKind.GOOGLE_PLACEHOLDER.value)) {
                    String premiumPriceString = cache.getSkuDetails(WidgetKind.GOOGLE_PLACEHOLDER.value).getPrice();
                    if (!hasGooglePlaceholder) {
                        // Appends to the label already on the button, so a label X with price P
                        // becomes "X (P)".
                        googlePlaceholderButton.setText(googlePlaceholderButton.getText() + " (" + premiumPriceString + ")");
                        placeholderStatusText.setText("Available");
                        placeholderStatusText.setTextColor(0xFF00FF00); //green
                    }
                } else {
                    googlePlaceholderButton.setEnabled(false);
                    placeholderStatusText.setText(getString(R.string.not_found));
                    placeholderStatusText.setTextColor(0xFFFF0000); //red
                }

                // The price is written only when the kind is not owned. For an owned kind, the
                // owned text set earlier by the refresh listener stays in place.
                if (cache.hasSkuDetails(WidgetKind.WIDGETS.value)) {
                    String widgetsPriceString = cache.getSkuDetails(WidgetKind.WIDGETS.value).getPrice();
                    if (!hasWidgets) {
                        widgetsPriceText.setText(widgetsPriceString);
                    }
                } else {
                    // Without SKU details the kind cannot be bought, so its button is disabled and
                    // its price slot reads not found; Tasker below follows the same rule.
                    widgetsButton.setEnabled(false);
                    widgetsPriceText.setText(getString(R.string.not_found));
                }
                if (cache.hasSkuDetails(WidgetKind.TASKER_PLUGINS.value)) {
                    String taskerPriceString = cache.getSkuDetails(WidgetKind.TASKER_PLUGINS.value).getPrice();
                    if (!hasTaskerPlugins) {
                        taskerPriceText.setText(taskerPriceString);
                    }
                } else {
                    taskerButton.setEnabled(false);
                    taskerPriceText.setText(getString(R.string.not_found));
                }
            }
        }
    };
    /**
     * Handles refreshInventory, which runs after setup and after an already-owned purchase error.
     * When a kind is owned but AppSettings records otherwise, it stores the new value and tells
     * the user. Each sync sits inside an owned branch, so ownership is only ever recorded as true
     * here.
     */
    BillingHelper.InventoryListener refreshInventoryListener = new BillingHelper.InventoryListener() {
        @Override
        public void onInventoryLoaded(BillingResult result, BillingCache cache) {
            if (result.isFailure()) {
                progressBar.setVisibility(View.GONE);
                String errMsg = "Error getting IAP inventory: " + result.getMessage();
                Timber.tag("UnlockablesFragment").e(errMsg);
                // The length argument 1 is the value of Toast.LENGTH_LONG.
                Toast.makeText(getActivity(), errMsg, 1).show();
                return;
            }
            hasWidgets = cache.hasPurchase(WidgetKind.WIDGETS.value);
            hasTaskerPlugins = cache.hasPurchase(WidgetKind.TASKER_PLUGINS.value);
            hasGooglePlaceholder = cache.hasPurchase(WidgetKind.GOOGLE_PLACEHOLDER.value);
            AppSettings settings = AppSettings.getInstance(getActivity());
            if (hasGooglePlaceholder) {
                googlePlaceholderButton.setText(getString(R.string.consume_google_placeholder));
                googlePlaceholderButton.setEnabled(false);
                // The placeholder record is only synced while the placeholder feature is enabled
                // in settings; the widgets and Tasker syncs have no such gate.
                if ((hasGooglePlaceholder != settings.placeholderRecorded) && settings.placeholderEnabled){
                    settings.setKindOwned(WidgetKind.GOOGLE_PLACEHOLDER, hasGooglePlaceholder);
                    String msg = hasGooglePlaceholder ? getString(R.string.purchase_owned) : getString(R.string.purchase_not_owned);
                    Toast.makeText(getActivity(), getString(R.string.purchase_updating_records) + " " + getString(R.string.google_placeholder) + " " + msg, Toast.LENGTH_LONG).show();
                }
                // Here consuming the owned placeholder is bound to a long press, whereas the
                // initial listener binds it to a plain tap.
                final Purchase purchase = cache.getPurchase(WidgetKind.GOOGLE_PLACEHOLDER.value);
                googlePlaceholderButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View arg0) {
                        billingHelper.consume(purchase, consumeListener);
                        return true;
                    }
                });
            }
            else {
                googlePlaceholderButton.setEnabled(true);
            }
            if (hasWidgets) {
                widgetsButton.setEnabled(false);
                widgetsPriceText.setText(getString(R.string.purchase_owned));
                // An owned kind's buy button is hidden, leaving the price slot showing the owned
                // text.
                widgetsButton.setVisibility(View.GONE);
                if (hasWidgets != settings.widgetsRecorded){
                    settings.setKindOwned(WidgetKind.WIDGETS, hasWidgets);
                    String msg = hasWidgets ? getString(R.string.purchase_owned) : getString(R.string.purchase_not_owned);
                    Toast.makeText(getActivity(), getString(R.string.purchase_updating_records) + " " + getString(R.string.widgets) + " " + msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                widgetsButton.setEnabled(true);
            }
            if (hasTaskerPlugins) {
                taskerButton.setEnabled(false);
                taskerPriceText.setText(getString(R.string.purchase_owned));
                taskerButton.setVisibility(View.GONE);
                if (hasTaskerPlugins != settings.taskerRecorded) {
                    settings.setKindOwned(WidgetKind.TASKER_PLUGINS, hasTaskerPlugins);
                    String msg = hasTaskerPlugins ? getString(R.string.purchase_owned) : getString(R.string.purchase_not_owned);
                    Toast.makeText(getActivity(), getString(R.string.purchase_updating_records) + " " + getString(R.string.tasker_plugins) + " " + msg, Toast.LENGTH_LONG).show();
                }
            }
            else {
                taskerButton.setEnabled(true);
            }
            // The full query runs if any kind is still unowned, with the placeholder counting only
            // when enabled; that query's listener hides the progress bar. For example, if widgets
            // are owned and Tasker is not, loadInventory runs. If everything is owned, the bar is
            // hidden here and no prices are fetched.
            if (!hasTaskerPlugins || !hasWidgets || (settings.placeholderEnabled && !hasGooglePlaceholder)){
                loadInventory();
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }
    };
    /**
     * Shared by all three buy buttons and by consumeListener when it resets the placeholder button
     * back to buying.
     */
    View.OnClickListener purchaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onPurchaseClick(view);
        }
    };
    /**
     * Counts taps on the trial layout. Only the exact seventh tap runs the check, and later taps
     * keep counting without triggering it again.
     */
    private int trialTapCount = 0;
    /**
     * A failed consume is only logged, and the UI is left as it was. On success, the placeholder
     * is reset only for the test SKU.
     */
    BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            if (result.isFailure()) {
                Timber.tag("UnlockablesFragment").e("Error consuming item");
                return;
            }
            // The reset runs only when the consumed SKU is this literal test id. It then marks the
            // placeholder not owned in settings and puts the button back into purchase mode.
            if (purchase.getSku().contentEquals("android.test.purchased")) {
                AppSettings.getInstance(getActivity()).setKindOwned(WidgetKind.GOOGLE_PLACEHOLDER, false);
                googlePlaceholderButton.setOnClickListener(purchaseClickListener);
                googlePlaceholderButton.setText(getString(R.string.enable_google_placeholder));
            }
            Timber.tag("UnlockablesFragment").d("Consumed");
            Toast.makeText(getActivity(), "Consumed", Toast.LENGTH_LONG).show();
        }
    };
    BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            String msg;
            if (result.isFailure()) {
                // Code -1005 falls through to code 1, so both show the canceled message. Code 7 is
                // reported as already owned and starts an inventory refresh. That refresh's
                // listener records ownership and hides the progress bar shown here.
                switch (result.getResponseCode()) {
                    case -1005:
                        //user canceled
                    case 1:
                        msg = getString(R.string.purchase_canceled);
                        break;
                    case 7:
                        msg = getString(R.string.purchase_already_owned) + "\r\n" + getString(R.string.refreshing);
                        billingHelper.refreshInventory(refreshInventoryListener);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                    default:
                        msg = "Error purchasing: " + result.getMessage();
                }
                Timber.tag("UnlockablesFragment").e("Error purchasing: " + result.getMessage());
                // The length argument 1 is Toast.LENGTH_LONG; the method returns so that nothing
                // is recorded for a failed purchase.
                Toast.makeText(getActivity(), msg, 1).show();
                return;
            }
            // A newly bought placeholder switches its button from buying to consuming, so the next
            // tap consumes it.
            if (info.getSku().equals(WidgetKind.GOOGLE_PLACEHOLDER.value)) {
                final Purchase purchase = info;
                googlePlaceholderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Toast.makeText(getActivity(), "Consuming...", Toast.LENGTH_SHORT).show();
                        billingHelper.consume(purchase, consumeListener);
                    }
                });
            }
            // Stores ownership and updates labels for whichever SKU was bought, then clears the
            // notification posted under id 8008.
            recordOwnership(info.getSku(), true);
            ((NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(8008);
        }
    };

    /**
     * The returned info is not used; the call serves only to throw NameNotFoundException when the
     * package is absent, which maps to false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns true only for PackageManager.SIGNATURE_MATCH. Any other result, including the one
     * for an unknown package, gives false.
     */
    private boolean hasMatchingSignature(String packagename) {
        PackageManager pm = getActivity().getPackageManager();
        return pm.checkSignatures(getActivity().getPackageName(), packagename) == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * The listener later reads SKU details for these same three SKUs, so a kind left out of this
     * list would show as not found.
     */
    void loadInventory() {
        List<String> skus = new ArrayList();
        skus.add(WidgetKind.WIDGETS.value);
        skus.add(WidgetKind.TASKER_PLUGINS.value);
        skus.add(WidgetKind.GOOGLE_PLACEHOLDER.value);
        billingHelper.queryInventory(true, skus, initialInventoryListener);
    }

    /**
     * Creates a new BillingHelper on each call, using the public key from settings. The refresh is
     * chained inside the setup callback, so inventory is requested only after setup reports
     * success.
     */
    void startBilling() {
        String key = AppSettings.getInstance(getActivity()).publicKey;
        this.billingHelper = new BillingHelper(getActivity(), key);
        this.billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Timber.tag("UnlockablesFragment").e("Problem setting up In-app Billing: " + result);
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "Problem setting up In-App Billing: " + result, 1).show();
                    return;
                }
                billingHelper.refreshInventory(refreshInventoryListener);
            }
        });
    }

    /**
     * Maps the clicked view's id to its SKU. Any other id returns without launching a purchase.
     */
    public void onPurchaseClick(View view) {
        String sku;
        switch (view.getId()) {
            case R.id.buttonGooglePlaceholder:
                sku = WidgetKind.GOOGLE_PLACEHOLDER.value;
                break;
            case R.id.buttonTaskerPlugins:
                sku = WidgetKind.TASKER_PLUGINS.value;
                break;
            case R.id.buttonWidgets:
                sku = WidgetKind.WIDGETS.value;
                break;
            default:
                return;
        }
        this.billingHelper.launchPurchase(getActivity(), sku, 10001, this.purchaseListener, "");
    }

    /**
     * Both help pages are HTML files bundled in the app's assets and opened through UiHelper; the
     * view argument is unused, so callers pass null.
     */
    public void onTaskerHelpClick(View view) {
        UiHelper.showWebPage(getActivity(), "file:///android_asset/html/help/tasker_plugins.html");
    }

    public void onWidgetsHelpClick(View view) {
        UiHelper.showWebPage(getActivity(), "file:///android_asset/html/help/widgets.html");
    }

    /**
     * The placeholder check stands apart from the widgets/Tasker chain, so a placeholder SKU also
     * passes through those two checks without matching. Labels are set to the enabled or consume
     * text whatever isOwned is; every caller shown passes true.
     */
    void recordOwnership(String sku, boolean isOwned) {
        if (sku.equals(WidgetKind.GOOGLE_PLACEHOLDER.value)) {
            AppSettings.getInstance(getActivity()).setKindOwned(WidgetKind.GOOGLE_PLACEHOLDER, isOwned);
            googlePlaceholderButton.setText(getString(R.string.consume_google_placeholder));
        }
        if (sku.equals(WidgetKind.WIDGETS.value)) {
            AppSettings.getInstance(getActivity()).setKindOwned(WidgetKind.WIDGETS, isOwned);
            widgetsButton.setText(getString(R.string.widgets_are_enabled));
            widgetsButton.setEnabled(false);
        } else if (sku.equals(WidgetKind.TASKER_PLUGINS.value)) {
            AppSettings.getInstance(getActivity()).setKindOwned(WidgetKind.TASKER_PLUGINS, isOwned);
            taskerButton.setText(getString(R.string.tasker_plugins_are_enabled));
            taskerButton.setEnabled(false);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("param1");
            getArguments().getString("param2");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the global menu only while no navigation drawer is open. The host is cast to
        // MainActivity, so this fragment must be hosted there.
        if (!((MainActivity)getActivity()).navigationDrawerFragment.isAnyDrawerOpen()){
            inflater.inflate(R.menu.global, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_unlockables, container, false);
        widgetsButton = (Button) rootView.findViewById(R.id.buttonWidgets);
        widgetsPriceText = (TextView) rootView.findViewById(R.id.txt_PriceWidgets);
        taskerButton = (Button) rootView.findViewById(R.id.buttonTaskerPlugins);
        taskerPriceText = (TextView) rootView.findViewById(R.id.txt_PriceTasker);
        googlePlaceholderButton = (Button) rootView.findViewById(R.id.buttonGooglePlaceholder);
        placeholderStatusText = (TextView) rootView.findViewById(R.id.txtGooglePlaceholder);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        placeholderLayout = rootView.findViewById(R.id.layout_google_placeholder);
        Button widgetsInfoButton = (Button) rootView.findViewById(R.id.buttonWidgetsInfo);
        Button taskerInfoButton = (Button) rootView.findViewById(R.id.buttonTaskerInfo);
        // The placeholder section is made visible only when enabled in settings; otherwise it
        // keeps the visibility set in the layout.
        if (AppSettings.getInstance(getActivity()).placeholderEnabled)
            placeholderLayout.setVisibility(View.VISIBLE);
        setHasOptionsMenu(true);
        // All three buttons start in purchase mode. The inventory and purchase listeners may later
        // rebind the placeholder button to consume instead.
        googlePlaceholderButton.setOnClickListener(purchaseClickListener);
        widgetsButton.setOnClickListener(purchaseClickListener);
        taskerButton.setOnClickListener(purchaseClickListener);
        taskerInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTaskerHelpClick(null);
            }
        });
        widgetsInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onWidgetsHelpClick(null);
            }
        });
        // Seventh tap unlocks everything when the debug package, signed with this app's key, is installed
        ((LinearLayout) rootView.findViewById(R.id.layout_trial)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The count lives on the fragment rather than on the view, so taps made before the
                // view is recreated still count toward seven.
                trialTapCount++;
                if (trialTapCount == 7) {
                    Toast.makeText(getActivity(), "Checking status...", Toast.LENGTH_SHORT).show();
                    if (isPackageInstalled("com.tortelor.stwidgets.dbg")
                            && hasMatchingSignature("com.tortelor.stwidgets.dbg")) {
                        // Writes both kinds as owned to settings through recordOwnership, without
                        // any billing call.
                        recordOwnership(WidgetKind.TASKER_PLUGINS.value, true);
                        recordOwnership(WidgetKind.WIDGETS.value, true);
                    }
                }
            }
        });
        // Billing starts last, after every view field is bound, because its callbacks write to
        // those views.
        startBilling();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // billingHelper is set only by startBilling, so a fragment destroyed before its view was
        // created has nothing to release.
        if (this.billingHelper != null) {
            this.billingHelper.release();
        }
        this.billingHelper = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
