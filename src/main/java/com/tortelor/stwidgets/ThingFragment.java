/*
 * Shows one of four lists (devices, routines, modes, or the subscriptions tied to this device's
 * push registration ID), chosen by the list type given to newInstance and read back in onCreate.
 * onStart loads the items for the selected location and builds the matching adapter around the
 * list field. For the device list with an access token, onStart also schedules refreshRunnable on
 * the handler, and onPause cancels it. Background fetch tasks report to thingCallback, which
 * refills the list fields in place so a notifyDataSetChanged on the adapter is enough to repaint.
 * Tapping an item acts on it (toggle, run, set mode), while long-pressing builds a context menu
 * whose items start subscribe or unsubscribe tasks that report to refreshCallback.
 */
package com.tortelor.stwidgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.DeviceListAdapter;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.SubscriptionDatabase;
import com.tortelor.stwidgets.Helpers.SubscriptionListAdapter;
import com.tortelor.stwidgets.Helpers.SubscriptionManager;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Helpers.WidgetSubscriptions;
import com.tortelor.stwidgets.model.Routine;
import com.tortelor.stwidgets.model.DeviceKey;
import com.tortelor.stwidgets.model.ModeResult;
import com.tortelor.stwidgets.model.NamedItem;
import com.tortelor.stwidgets.model.Subscription;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.GetPhrasesTask;
import com.tortelor.stwidgets.tasks.GetModesTask;
import com.tortelor.stwidgets.tasks.GetSubscriptionsTask;
import com.tortelor.stwidgets.tasks.GetThingsTask;
import com.tortelor.stwidgets.tasks.ResultListener;
import com.tortelor.stwidgets.tasks.RunPhraseTask;
import com.tortelor.stwidgets.tasks.SetModeTask;
import com.tortelor.stwidgets.tasks.ThingStatusTask;
import com.tortelor.stwidgets.tasks.ThingSubscribeTask;
import com.tortelor.stwidgets.tasks.ThingUnsubscribeTask;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Item taps arrive through onItemClick, and location picks from the filter drawer arrive through
 * onSelectionChanged.
 */
public class ThingFragment extends Fragment implements AdapterView.OnItemClickListener, FilterDrawerFragment.SelectionListener {

    /**
     * things, routines and modes are each created by the first loadItems call. After that they are
     * only cleared and refilled, because the adapter from createAdapter was built around that same
     * list object. Only the list matching type is ever filled.
     */
    private List<Thing> things;
    private List<Routine> routines;
    private List<String> modes;
    /**
     * In the Thing list this is a lookup cache of all subscriptions: onCreateContextMenu loads it
     * lazily and refreshCallback resets it to null. In the Subscription list it backs the adapter
     * and is limited to this device's registration ID.
     */
    private List<Subscription> subscriptions;
    /**
     * Selected location, or null until one is found. onStart sets it from the saved network ID and
     * onSelectionChanged sets it from the drawer. It is passed to the fetch tasks, and the
     * location-level subscribe and unsubscribe paths require it.
     */
    private DeviceKey location;
    private AppSettings settings;
    private TextView emptyView;

    /**
     * The type is stored as its ordinal and onCreate maps it back with values()[ordinal], so
     * reordering the enum constants would change which list a saved argument restores.
     */
    public static ThingFragment newInstance(
            ListType listType) {
        ThingFragment fragment = new ThingFragment();
        Bundle args = new Bundle();
        args.putInt("type", listType.ordinal());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Phrase is the routine list. The refresh toast text is built from these constant names.
     */
    public enum ListType {
        Thing, Phrase, Subscription, Mode;
    }

    /**
     * Kept when the fragment has no arguments.
     */
    private ListType type = ListType.Thing;

    /**
     * Created without a looper, so it binds to the looper of the constructing thread, and
     * refreshRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Each run starts a device fetch for the current location and shows the spinning refresh icon.
     * If auto-refresh is on, it then reposts itself after the configured interval. It fetches
     * devices whatever the list type, and thingCallback keeps the result only in the Thing list.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {

            // An exception from starting the fetch is logged and swallowed so the reschedule below
            // still runs and the loop survives a single failure.
            try {

                Timber.tag("MainUI").log(Log.DEBUG, "Running REFRESH");
                new GetThingsTask(getActivity(), thingCallback, location).execute();
                showRefreshing();
            } catch (Exception e) {
                Timber.tag("MainUI").e(e,
                        "Error getting context and/or running GetThingsBW");
            }
            // The setting is read after every run, so turning auto-refresh off ends the chain at
            // the next run even if nothing removes the pending callback. postDelayed takes
            // milliseconds, so the interval is in milliseconds.
            if (settings.isAutoRefreshEnabled()) {
                handler.postDelayed(this, settings.getRefreshInterval());
            }
        }

    };

    private AbsListView listView;

    /**
     * Built by createAdapter for the current type. The callbacks cast it to ArrayAdapter to call
     * notifyDataSetChanged.
     */
    private ListAdapter adapter;

    /**
     * Handles the result of every fetch task started here and reads it according to the current
     * type: a List of Thing, a List of Routine, a ModeResult, or a List of Subscription. A task
     * must therefore hand back the shape matching the list it was started for. It also stops the
     * refresh spinner first.
     */
    ResultListener thingCallback = new ResultListener() {

        @Override
        public void onResult(Object result) {
            hideRefreshing();
            if (type == ListType.Thing) {
                List<Thing> list = (List<Thing>) result;
                // An empty device result leaves the shown devices as they were. Routines, modes
                // and subscriptions are replaced even when the new result is empty.
                if (list.size() > 0) {
                    things.clear();
                    // Sorted with the comparator from settings, the same one loadItems uses, so
                    // cached and refreshed lists share one order.
                    Collections.sort(list, AppSettings.getInstance(getActivity())
                            .getComparator());
                    things.addAll(list);
                    // Only a non-empty device list is forwarded to the widgets.
                    WidgetSubscriptions.updateWidgets(getActivity(), list);
                }
                Timber.tag("MainUI").d("Refresh Things completed. %d available.", things.size());
            } else if (type == ListType.Phrase) {
                routines.clear();
                routines.addAll((List<Routine>) result);
                Timber.tag("MainUI").log(Log.DEBUG, "Refresh Routines completed. %d available", routines.size());
            } else if (type == ListType.Mode) {
                modes.clear();
                modes.addAll(((ModeResult) result).modes);
                Timber.tag("MainUI").log(Log.DEBUG, "Refresh Modes completed. %d available", modes.size());
            } else if (type == ListType.Subscription) {
                List<Subscription> list = (List<Subscription>) result;
                subscriptions.clear();

                // Keep only the subscriptions of this device
                for (Subscription subscr : list) {
                    // Registration IDs are compared after uppercasing both, so "ab12" and "AB12"
                    // count as the same device.
                    if (subscr.registrationId.toUpperCase().contentEquals(
                            GcmHelper.getRegistrationId(getActivity()).toUpperCase()))
                        subscriptions.add(subscr);
                }
                Timber.tag("MainUI").log(Log.DEBUG, "Refresh subscriptions completed. %d available ", subscriptions.size());
            }
            ((ArrayAdapter) adapter).notifyDataSetChanged();
            setEmptyMessage("Nothing found. Try adjusting your settings.");

        }
    };

    /**
     * Uses the entry that the repository reports as selected, not the location field. The two are
     * read from different places: the repository here, the saved network ID in onStart.
     */
    private void loadCurrentLocation() {
        // Read last selected entry
        EntryRepository entryRepo = new EntryRepository(getActivity());
        DeviceKey currentLocation = entryRepo.getSelectedEntry();
        loadItems(currentLocation);
    }

    /**
     * Fills only the list for the current type, synchronously, from ThingsHelper or
     * SubscriptionManager. On the first call the returned list becomes the field itself. Later
     * calls copy into the existing list so an adapter already wrapping it sees the change.
     */
    private void loadItems(DeviceKey currentLocation) {

        if (type == ListType.Thing) {
            List<Thing> thingTabInfo = new ThingsHelper(getActivity())
                    .getThingsFor(currentLocation);
            // Sorted the same way as in thingCallback so the order does not jump when a refresh
            // arrives.
            Collections.sort(thingTabInfo,
                    AppSettings.getInstance(getActivity()).getComparator());
            if (things == null) {
                things = thingTabInfo;
            } else {
                things.clear();
                things.addAll(thingTabInfo);
            }
        }
        if (type == ListType.Phrase) {
            List<Routine> routinesTabInfo = new ThingsHelper(getActivity())
                    .getPhrasesFor(currentLocation);
            if (routines == null) {
                routines = routinesTabInfo;
            } else {
                routines.clear();
                routines.addAll(routinesTabInfo);
            }
        }
        if (type == ListType.Mode) {
            List<String> modesTabInfo = new ThingsHelper(getActivity())
                    .getModeNamesFor(currentLocation);
            if (modes == null) {
                modes = modesTabInfo;
            } else {
                modes.clear();
                modes.addAll(modesTabInfo);
            }
        }
        if (type == ListType.Subscription) {
            SubscriptionManager subManager = new SubscriptionManager(getActivity());
            // The boolean true is passed through as is. The result is limited to subscriptions of
            // this device's registration ID.
            List<Subscription> subsTabInfo = subManager.getSubscriptionsForRegId(
                    true, GcmHelper.getRegistrationId(getActivity()));
            if (subscriptions == null) {
                subscriptions = subsTabInfo;
            } else {
                subscriptions.clear();
                subscriptions.addAll(subsTabInfo);
            }
        }
    }

    /**
     * Inflates a fresh ImageView on each call and spins it forever. When refreshItem is null (the
     * menu is not created yet or has no refresh item), the animation runs on a view that is never
     * shown.
     */
    private void showRefreshing() {
        // Display a rotating refresh icon as the action view
        ImageView iv = (ImageView) getActivity().getLayoutInflater().inflate(
                R.layout.iv_refresh, null);
        Animation rotation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate_refresh);
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        if (refreshItem != null) {
            refreshItem.setActionView(iv);
        }
    }

    /**
     * The animation is cleared before the view is dropped, and setActionView(null) brings back the
     * item's normal icon. Calling this with no spinner showing does no harm.
     */
    private void hideRefreshing() {
        // Cancel the animation and un-swap the view
        if (refreshItem != null) {
            View actionView = refreshItem.getActionView();
            if (actionView != null) {
                actionView.clearAnimation();
            }
            refreshItem.setActionView(null);
        }
    }

    /**
     * Set by onCreateOptionsMenu and null whenever the current menu has no refresh item.
     */
    MenuItem refreshItem;

    /**
     * Keeps the auto-refresh checkbox in step with the stored setting each time the menu is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        Timber.tag("MainUI").log(Log.VERBOSE, "Prepare Options Menu THINGFRAGMENT");
        MenuItem autoRefreshTmp = menu.findItem(R.id.auto_refresh);
        // Note: item could be null on, say, subscription menu
        if (autoRefreshTmp != null)
            autoRefreshTmp.setChecked(settings.isAutoRefreshEnabled());
    }

    /**
     * Must run after loadItems, since each adapter wraps the current list field. Routines and
     * modes use a plain ArrayAdapter that shows each item's toString in text1.
     */
    void createAdapter() {
        if (type == ListType.Thing) {
            adapter = new DeviceListAdapter(getActivity(), -1, things);
        } else if (type == ListType.Phrase) {
            adapter = new ArrayAdapter<Routine>(getActivity(),
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    routines);
        } else if (type == ListType.Mode) {
            adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, android.R.id.text1,
                    modes);
        } else if (type == ListType.Subscription) {
            adapter = new SubscriptionListAdapter(getActivity(),
                    android.R.layout.simple_list_item_1, subscriptions);
        }
    }

    /**
     * Starts listening for new-subscription broadcasts while resumed. onPause removes the receiver
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();
        getActivity()
                .registerReceiver(subscriptionReceiver,
                        new IntentFilter("com.tortelor.stwidgets.NEW_SUBSCRIPTION"));
    }

    /**
     * Runs on every start. The location and list contents are loaded before createAdapter so the
     * new adapter wraps filled lists, and a new adapter replaces the old one each time.
     */
    @Override
    public void onStart() {
        super.onStart();

        Timber.tag("MainUI").v("Entering onStart of ThingFragment");
        // Read last selected entry
        String lastEntry = settings.getSelectedLocationId();
        // A null or empty saved ID leaves location as it was, possibly null.
        if (lastEntry != null && !lastEntry.isEmpty()) {
            // An entry was selected so look it up
            EntryRepository entryRepo = new EntryRepository(getActivity());
            location = entryRepo.findEntryByNetworkId(lastEntry);
        }

        loadCurrentLocation();

        // Without an access token the empty view tells the user so, and no refresh is scheduled
        // below.
        if (!settings.hasAccessToken())
            emptyView.setText(R.string.no_access_token);

        createAdapter();
        listView.setAdapter(adapter);

        setEmptyMessage("Nothing found. Try adjusting your settings.");

        if (!settings.hasAccessToken()) {
            Timber.tag("MainUI").log(Log.WARN, "Access token is not set; Disabling refreshes");
        } else {

            // Only the device list schedules refreshes on start. Other lists refresh only from the
            // menu.
            if (type == ListType.Thing) {
                if (settings.shouldRefreshOnStart()) {
                    Timber.tag("MainUI").log(Log.DEBUG, "Refreshing on start of activity in Things");
                    // 10 * 50 gives a 500 ms delay, letting the list appear before the first fetch
                    // starts.
                    handler.postDelayed(refreshRunnable, 10 * 50);
                } else {
                    Timber.tag("MainUI").log(Log.DEBUG, "Not set to refresh on ThingFragment start.");
                    // Without refresh-on-start, auto-refresh waits one full interval before its
                    // first run.
                    if (settings.isAutoRefreshEnabled()) {
                        Timber.tag("MainUI").log(Log.DEBUG, "Autorefresh is enabled.");
                        handler.postDelayed(refreshRunnable,
                                settings.getRefreshInterval());
                    } else
                        Timber.tag("MainUI").log(Log.DEBUG, "Autorefresh is disabled.");
                }
            }
        }
    }

    /**
     * Nothing to stop here, because the pending refresh is removed in onPause.
     */
    @Override
    public void onStop() {
        super.onStop();
        Timber.tag("MainUI").v("Entering onStop of ThingFragment");
    }

    public ListType getType() {
        return type;
    }

    public void setEmptyMessage(CharSequence emptyMessage) {
        View empty = listView.getEmptyView();
        if (emptyMessage instanceof TextView) {
            TextView tv = (TextView) empty;
            tv.setText(emptyMessage);
        }

    }

    /**
     * Thing-level subscription, so no location is attached to the task.
     */
    void subscribe(String thingId, String attribute, ResultListener callback) {
        addSubscription(thingId, attribute, callback, null);
    }

    /**
     * Needs Play Services and a non-empty registration ID. If either is missing, the problem is
     * logged (and shown for the empty ID) and no task starts. The literal 1 is passed to
     * ThingSubscribeTask as is, and the task reports to resultListener.
     */
    void addSubscription(String thingId, String attribute,
                         ResultListener resultListener, DeviceKey location) {

        Activity ctx = getActivity();
        // Subscribing needs Play Services on the device
        if (GcmHelper.checkPlayServices(ctx)) {
            String regid = GcmHelper.getRegistrationId(ctx);
            if (regid.isEmpty()) {

                String msg = "FCM Registration ID is empty!";

                Timber.tag("MainUI").e(new Throwable(msg), msg);

                UiHelper.showNotification(getContext(), "Push event registration ID is missing.");
            } else {
                Timber.tag("MainUI").log(Log.DEBUG, "Already had a RegID, adding thing subscription");

                ThingSubscribeTask task = new ThingSubscribeTask(ctx, thingId,
                        attribute, regid, 1, resultListener);

                // Null for thing subscriptions, and the selected location for the location-level
                // ones.
                task.setLocation(location);

                task.execute();
            }
        } else {
            Timber.tag("MainUI").e("No valid Google Play Services APK found.");
        }

    }

    /**
     * Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected would never
     * be called.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * The choice is saved and kept only when it has a network ID. The list is still reloaded for
     * selectedItem either way, then repainted through the existing adapter.
     */
    @Override
    public void onSelectionChanged(DeviceKey selectedItem) {

        if (selectedItem != null && selectedItem.networkId != null) {
            AppSettings.getInstance(getActivity()).setSelectedLocationId(
                    selectedItem.networkId);
            location = selectedItem;
        }

        loadItems(selectedItem);
        ((ArrayAdapter) adapter).notifyDataSetChanged();

    }

    /**
     * Handles the three buttons of the add-subscription button menu. Each one subscribes to a
     * location-level event by passing "location" as the thing ID. The menu is collapsed first so
     * it closes even when no location is set.
     */
    View.OnClickListener fabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int viewId = view.getId();
            FloatingActionsMenu fab = (FloatingActionsMenu) view.getParent();
            fab.collapse();
            // A null location or an empty network ID ends the click without subscribing.
            if (location == null
                    || (location != null && location.networkId.isEmpty())) {
                Timber.tag("MainUI").log(Log.DEBUG, "Location missing when trying to subscribe f♠♠♠rom FAB");
                return;
            }
            if (viewId == R.id.shm)
                addSubscription("location", "alarmSystemStatus",
                        refreshCallback, location);
            else if (viewId == R.id.mode)
                addSubscription("location", "mode", refreshCallback, location);
            else if (viewId == R.id.phrase) {
                // The warning toast follows the request, so the request still goes out.
                addSubscription("location", "routineExecuted", refreshCallback,
                        location);
                Toast.makeText(getActivity(),
                        "There is currently a known issue with Routine Executed events",
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Every subscribe item shares R.id.subscribe, so this map is the only way to tell which
     * attribute a chosen item stands for.
     */
    HashMap<MenuItem, String> menuTargets = new HashMap<MenuItem, String>();
    /**
     * Set only by the Subscription list's context menu, and read by the unsubscribe and more-info
     * paths.
     */
    Subscription selectedSubscription = null;
    // Each "unsubscribe" item of a thing maps to its own subscription, as they share R.id.unsubscribe.
    HashMap<MenuItem, Subscription> menuSubscriptions = new HashMap<MenuItem, Subscription>();

    /**
     * Works from the mappings left by onCreateContextMenu for the same menu, so these two methods
     * must agree on item IDs and map keys. Each handled branch returns true to mark the item
     * consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();

        switch (item.getItemId()) {
            case R.id.subscribe: {

                if (type == ListType.Thing) {
                    Thing t = things.get(info.position);
                    // The attribute comes from the item's own map entry, not from the menu title.
                    subscribe(t.deviceId, menuTargets.get(item),
                            refreshCallback);
                    return true;
                } else if (type == ListType.Mode) {
                    // Location-level subscriptions need a network ID. Returning false leaves the
                    // item unhandled.
                    if (location == null || location.networkId.isEmpty()) {
                        return false;
                    }

                    addSubscription("location", "mode", refreshCallback,
                            location);
                    return true;

                } else if (type == ListType.Phrase) {
                    if (location == null || location.networkId.isEmpty()) {
                        return false;
                    }

                    addSubscription("location", "routineExecuted",
                            refreshCallback, location);
                    Toast.makeText(getActivity(), "There is currently a known issue with Routine Executed events",
                            Toast.LENGTH_LONG).show();
                    return true;
                }
            }
            case R.id.unsubscribe://Note: No "break" statement above, so other list types fall through to the unsubscribe handling
            {
                // Mode and routine unsubscribes look up the stored subscription ID for this
                // location and event rather than using a list item.
                if (type == ListType.Mode) {
                    if (location == null || location.networkId.isEmpty()) {
                        return false;
                    }
                    SubscriptionManager mgr = new SubscriptionManager(getActivity());
                    String id = mgr.getLocationSubscriptionId(
                            location.networkId, "mode");
                    String regId = GcmHelper.getRegistrationId(getActivity());
                    new ThingUnsubscribeTask(getActivity(), id, "mode", regId,
                            refreshCallback).execute();
                    return true;
                } else if (type == ListType.Phrase) {
                    if (location == null || location.networkId.isEmpty()) {
                        return false;
                    }

                    SubscriptionManager mgr = new SubscriptionManager(getActivity());
                    String id = mgr.getLocationSubscriptionId(
                            location.networkId, "routineExecuted");
                    String regId = GcmHelper.getRegistrationId(getActivity());
                    new ThingUnsubscribeTask(getActivity(), id, "routineExecuted", regId,
                            refreshCallback).execute();
                    return true;
                }

                // In the Thing list the chosen item maps to its own subscription, and in the
                // Subscription list selectedSubscription is the row that was pressed.
                Subscription sub = menuSubscriptions.containsKey(item) ? menuSubscriptions.get(item) : selectedSubscription;
                final String subscriptionId = sub.subscriptionId;
                final String regId = sub.registrationId;
                final String attribute = sub.attribute;

                // Get the full subscription details
                SubscriptionManager mgr = new SubscriptionManager(getActivity());
                // The stored record supplies the flags that decide below how to unsubscribe.
                Subscription subDetail = mgr
                        .getSubscriptionById(subscriptionId);

                // Branches are tested in order and the first match wins. A null detail matches
                // none, so nothing happens, yet the item is still reported as handled.
                if (subDetail != null && subDetail.isPushFlagOnly()) {
                    // Unsubscribe directly
                    new ThingUnsubscribeTask(getActivity(), subscriptionId, attribute,
                            regId, refreshCallback).execute();
                } else if (subDetail != null && subDetail.hasWidgetFlag()) {
                    // Ask for confirmation before unsubscribing
                    new AlertDialog.Builder(getActivity())
                            .setMessage(
                                    "Are you sure you want to unsubscribe this device?\n\nAfter unsubscribing, the widgets tied to this subscription will no longer change state.")
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {

                                            // Runs only after the user confirms. It uses the final
                                            // copies taken above, so later menus changing the
                                            // fields do not affect it.
                                            new ThingUnsubscribeTask(getActivity(), subscriptionId,
                                                    attribute,
                                                    regId, refreshCallback).execute();
                                        }
                                    })
                            .setNegativeButton(android.R.string.no,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int whichButton) {
                                            // do nothing
                                        }
                                    }).show();

                } else if (subDetail != null && subDetail.hasPushFlag()
                        && subDetail.isWidgetFlagOnly()) {
                    // Clear flag 1 and store the new type locally
                    subDetail.typeFlag = subDetail.typeFlag & ~1;

                    // Clearing the lowest bit turns, for example, a typeFlag of 3 into 2. Only the
                    // local database is updated and no task is started. The manual onResult(null)
                    // then repaints, which works because refreshCallback ignores its argument.
                    SubscriptionDatabase subDb = new SubscriptionDatabase(getActivity());
                    subDb.open();
                    subDb.setSubscriptionType(subscriptionId, subDetail.typeFlag);
                    subDb.close();
                    refreshCallback.onResult(null);
                }
                return true;
            }

            case R.id.more_info: {
                SubscriptionManager mgr = new SubscriptionManager(getActivity());
                // selectedSubscription is set only by the Subscription list menu, the only menu
                // that adds this item.
                Subscription subDetail = mgr.getSubscriptionById(selectedSubscription.subscriptionId);

                // As for unsubscribing, a null detail shows nothing.
                if (subDetail != null)
                    UiHelper.showAlert(getActivity(), subDetail.describe());
                return true;
            }
            default:
                // Items built with ID -1 (the error hints) end up here.
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Reads the list type before any view or menu is built, because nearly every later callback
     * branches on it. settings is also taken here so onStart and the menu code can use it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            int typeInt = getArguments().getInt("type");
            type = ListType.values()[typeInt];
        }

        settings = AppSettings.getInstance(getActivity());

    }

    /**
     * Inflates the fragment's items only while no drawer is open, and otherwise stops the spinner.
     * The refresh item is then looked up in whatever the menu holds, so refreshItem can be null,
     * which showRefreshing and hideRefreshing both accept.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Assumes the host activity is MainActivity.
        if (!((MainActivity) getActivity()).navigationDrawerFragment.isAnyDrawerOpen()) {
            inflater.inflate(R.menu.thing, menu);
        } else {
            hideRefreshing();
        }

        refreshItem = menu.findItem(R.id.action_refresh);
        if (refreshItem == null) {
            Timber.tag("MainUI").log(Log.VERBOSE, "The REFRESH MENU ITEM is MISSING?");
        } else {
            Timber.tag("MainUI").log(Log.VERBOSE, "The REFRESH MENU item is EXISTING!");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_thing, container, false);
        // The list and empty view use the standard android.R IDs. Once the empty view is set, the
        // list shows it whenever the adapter has no rows.
        listView = view.findViewById(android.R.id.list);

        emptyView = view.findViewById(android.R.id.empty);
        listView.setEmptyView(emptyView);

        listView.setOnItemClickListener(this);

        // The add-subscription button is visible only in the Subscription list. Its three buttons
        // are still wired whenever the button exists, even while hidden.
        View button = view.findViewById(R.id.fab_add_subscription);
        if (button != null) {
            if (type == ListType.Subscription) {
                button.setVisibility(View.VISIBLE);

            } else {
                button.setVisibility(View.GONE);

            }
            View phrase = view.findViewById(R.id.phrase);
            View mode = view.findViewById(R.id.mode);
            View shm = view.findViewById(R.id.shm);
            phrase.setOnClickListener(fabClickListener);
            mode.setOnClickListener(fabClickListener);
            shm.setOnClickListener(fabClickListener);
        }

        // The condition covers every ListType constant, so the context menu is always registered.
        if (type == ListType.Thing || type == ListType.Subscription
                || type == ListType.Mode || type == ListType.Phrase) {
            registerForContextMenu(listView);
        }

        return view;
    }

    /**
     * Builds the long-press menu for the row and records in menuTargets, menuSubscriptions and
     * selectedSubscription what each item acts on for onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();

        AbsListView list = (AbsListView) v;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Cleared first so mappings left from an earlier menu can never be matched.
        menuTargets.clear();
        menuSubscriptions.clear();
        selectedSubscription = null;
        String regId = GcmHelper.getRegistrationId(getActivity());

        if (type == ListType.Thing) {

            Thing thing = (Thing) list.getItemAtPosition(info.position);
            List<String> filteredAttributes = new ArrayList<String>();
            // indicatorStatus is never offered for subscription.
            filteredAttributes.add("indicatorStatus");
            menu.setHeaderTitle(getString(R.string.subscription));

            for (NamedItem attr : thing.attributeNames) {

                if (!filteredAttributes.contains(attr.name)) {

                    Subscription existingSubscription = null;

                    // With no registration ID, every attribute gets a subscribe item.
                    if (regId != null && !regId.contentEquals(""))
                        // Check if the list of subscriptions includes this
                        // record
                    {
                        // Loaded only when the cache is empty. It then stays until refreshCallback
                        // sets it back to null.
                        if (subscriptions == null)
                            subscriptions = (new SubscriptionManager(getActivity())).getSubscriptionsIncludingCache(true);

                        for (Subscription subscr : subscriptions) {
                            // Thing ID and attribute match ignoring case, and the registration ID
                            // must match too. For example, "Switch" on thing "AB" matches a stored
                            // "switch" on "ab" for this device. The first match is used.
                            if (subscr.thingId.toLowerCase().contentEquals(
                                    thing.deviceId.toLowerCase())
                                    && subscr.attribute
                                    .toLowerCase()
                                    .contentEquals(
                                            attr.name.toLowerCase())
                                    && subscr.registrationId.toUpperCase()
                                    .contentEquals(regId.toUpperCase())) {
                                existingSubscription = subscr;
                                break;
                            }
                        }
                    }

                    // Only a subscription with the push flag gets an unsubscribe item. Otherwise a
                    // subscribe item is offered, even when a subscription without that flag
                    // exists.
                    if (existingSubscription != null && existingSubscription.hasPushFlag()) {
                        MenuItem unsubscribeItem = menu.add(
                                Menu.NONE,
                                R.id.unsubscribe,
                                100,
                                getString(R.string.unsubscribe_from) + " "
                                        + attr.name);

                        menuSubscriptions.put(unsubscribeItem, existingSubscription);
                    } else {
                        MenuItem subscribeItem = menu.add(
                                Menu.NONE,
                                R.id.subscribe,
                                100,
                                getString(R.string.subscribe_to) + " "
                                        + attr.name);
                        menuTargets.put(subscribeItem, attr.name);
                    }
                }
            }
        } else if (type == ListType.Subscription) {

            // The unsubscribe item is at order 100, and the optional more-info item at 200 appears
            // below it.
            Subscription subscription = (Subscription) list
                    .getItemAtPosition(info.position);
            selectedSubscription = null;
            menu.setHeaderTitle(getString(R.string.subscription));

            menu.add(Menu.NONE, R.id.unsubscribe, 100,
                    getString(R.string.unsubscribe));

            if(settings.moreInfoEnabled)
                menu.add(Menu.NONE, R.id.more_info, 200,
                    getString(R.string.more_info));

            selectedSubscription = subscription;
        } else if (type == ListType.Mode) {
            menu.setHeaderTitle(getString(R.string.subscription));
            // Mode and routine lists get exactly one item, subscribe or unsubscribe, depending on
            // whether the location already has that event subscribed.
            if (location != null && location.networkId != null
                    && !location.networkId.isEmpty()) {
                boolean isSubscribed = (new SubscriptionManager(getActivity()))
                        .isLocationSubscribed(location.networkId, "mode");

                if (isSubscribed) {
                    menu.add(Menu.NONE, R.id.unsubscribe, 100,
                            getString(R.string.unsubscribe_from_all_mode));
                    return;
                } else {
                    menu.add(Menu.NONE, R.id.subscribe, 100,
                            getString(R.string.subscribe_to_all_mode));
                    return;
                }
            }
            // In case of error
            menu.add(Menu.NONE, -1, 100,
                    "Error getting location ID. Is a location selected?");
        } else if (type == ListType.Phrase) {
            menu.setHeaderTitle(getString(R.string.subscription));
            if (location != null && location.networkId != null
                    && !location.networkId.isEmpty()) {
                boolean isSubscribed = (new SubscriptionManager(getActivity()))
                        .isLocationSubscribed(location.networkId,
                                "routineExecuted");
                if (isSubscribed) {
                    menu.add(Menu.NONE, R.id.unsubscribe, 100,
                            getString(R.string.unsubscribe_from_all_routine));
                    return;
                } else {
                    menu.add(Menu.NONE, R.id.subscribe, 100,
                            getString(R.string.subscribe_to_all_routine));
                    return;
                }
            }
            // in case of error
            menu.add(Menu.NONE, -1, 100,
                    "Error getting location ID. Is a location selected?");

        }

    }

    /**
     * Positions index straight into the list field for the current type, which is the list the
     * adapter shows.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
                            long id) {

        if (type == ListType.Thing) {
            Thing thing = things.get(position);
            // Only devices with a switch or lock are toggled. Other devices just show a hint.
            if (things.get(position).hasSwitchOrLock()) {
                new ThingStatusTask(getActivity()).execute(thing.deviceId,
                        thing.externalId);
                Toast.makeText(getActivity(), "Toggling: " + thing.name, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.try_tapping_switch_device),
                        Toast.LENGTH_SHORT).show();
            }

        }
        if (type == ListType.Phrase) {
            String targetId = routines.get(position).deviceId;
            new RunPhraseTask(getActivity()).execute(targetId);
            Toast.makeText(getActivity(), "Executing: " + routines.get(position).name, Toast.LENGTH_SHORT)
                    .show();
        }
        if (type == ListType.Mode) {
            String targetMode = modes.get(position);
            // With no location, a null network ID is passed to SetModeTask.
            new SetModeTask(getActivity()).execute(targetMode, location == null ? null
                    : location.networkId);
            Toast.makeText(getActivity(), "Changing mode to '" + targetMode + "'",
                    Toast.LENGTH_SHORT).show();

        }
        if (type == ListType.Subscription) {
            Toast.makeText(getActivity(), getString(R.string.long_press_to_unsubscribe), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Called when subscribe or unsubscribe work finishes. The result is ignored. In the Thing
     * list, dropping the cache makes the next context menu reload current subscription state.
     */
    ResultListener refreshCallback = new ResultListener() {

        @Override
        public void onResult(Object result) {
            if (type == ListType.Thing) {
                subscriptions = null;
                ((ArrayAdapter) adapter).notifyDataSetChanged();
            } else if (type == ListType.Mode) {
                // nothing to refresh
            } else if (type == ListType.Phrase) {
                // nothing to refresh
            } else if (type == ListType.Subscription) {
                // Re fetch subscriptions for this reg ID and repaint
                String regID = GcmHelper.getRegistrationId(getActivity());
                // Refilled in place so the Subscription list's adapter, which wraps this list,
                // shows the new rows.
                subscriptions.clear();
                subscriptions.addAll((new SubscriptionManager(getActivity()))
                        .getSubscriptionsForRegId(true, regID));
                ((ArrayAdapter) adapter).notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();

    }

    /**
     * Registered only between onResume and onPause. It reloads the Subscription list the same way
     * refreshCallback does, and the other lists ignore the broadcast.
     */
    private BroadcastReceiver subscriptionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Timber.tag("MainUI").log(Log.DEBUG, "Received NEW_SUBSCRIPTION broadcast event.");
            if (type == ListType.Subscription) {
                Timber.tag("MainUI").log(Log.DEBUG, "Refreshing subscriptions per broadcast event.");
                String regID = GcmHelper.getRegistrationId(getActivity());
                subscriptions.clear();
                subscriptions.addAll((new SubscriptionManager(getActivity()))
                        .getSubscriptionsForRegId(true, regID));
                ((ArrayAdapter) adapter).notifyDataSetChanged();
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Timber.tag("MainUI").v("Inside ThingFragment and hit option: " + item.getTitle());

        switch (item.getItemId()) {

            // Starts the fetch task matching the type, all reporting to thingCallback, which stops
            // the spinner. The toast reads, for example, "Refreshing Things."
            case R.id.action_refresh: {
                showRefreshing();
                if (type == ListType.Thing) {
                    new GetThingsTask(getActivity(), thingCallback, location).execute();
                }
                if (type == ListType.Phrase) {
                    new GetPhrasesTask(getActivity(), thingCallback, location).execute();
                }
                if (type == ListType.Mode) {
                    new GetModesTask(getActivity(), thingCallback, location).execute();
                }
                if (type == ListType.Subscription) {
                    new GetSubscriptionsTask(getActivity(), thingCallback, location)
                            .execute();
                }
                Toast.makeText(getActivity(), "Refreshing " + type + "s.",Toast.LENGTH_SHORT).show();

                // Handled here, so the item is not passed to the base class.
                return true;
            }
            // Flips the stored setting and the checkbox together. This case breaks out and falls
            // to the base class below.
            case R.id.auto_refresh: {
                boolean enabled = settings.isAutoRefreshEnabled();

                settings.setAutoRefreshEnabled(!enabled);

                item.setChecked(!enabled); // Toggle
                if (!enabled) {
                    Toast.makeText(getActivity(), "Starting Auto Refresh", Toast.LENGTH_SHORT).show();
                    // post runs one refresh right away; refreshRunnable then keeps rescheduling
                    // itself while the setting stays enabled. It refreshes things, so only the
                    // Thing list runs it; the other lists keep the setting for it.
                    if (type == ListType.Thing) handler.post(refreshRunnable);
                } else {
                    Toast.makeText(getActivity(), "Stopping Auto Refresh", Toast.LENGTH_SHORT).show();
                    // Drops a pending run. A run already in progress also stops itself, because it
                    // rereads the now-off setting.
                    handler.removeCallbacks(refreshRunnable);
                }

            }
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must stay paired with the registerReceiver call in onResume; unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(subscriptionReceiver);
        // No refresh runs while paused. onStart schedules a new one when the fragment comes back.
        handler.removeCallbacks(refreshRunnable);
    }
}
