/*
 * Runs the app's navigation drawer. It builds the drawer list from the DrawerItem table and turns
 * row taps into one of two things: a screen change reported to the host activity, or a one-off
 * action (web page, feedback, settings). It also wires an ActionBarDrawerToggle so the home button
 * and options menu follow the drawer state. The host must implement NavigationDrawerCallbacks and
 * call setUp once both drawer panels are in its layout; until then every drawer-state query
 * returns false. The selected screen survives recreation through saved state, and a launching
 * intent can seed it. A preference decides whether the drawer opens by itself on launch.
 */
package com.tortelor.stwidgets;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.tortelor.stwidgets.Helpers.MenuListAdapter;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.Settings.SettingsActivity;

import timber.log.Timber;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Tracks whether the user has opened the drawer manually; until then the drawer is shown on launch.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Key used both in the saved-state bundle and as an intent extra name in onCreate, so the same
     * key lets a launching intent choose the starting screen.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;
    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Read from preferences in onCreate; once true, setUp stops opening the drawer on launch.
     */
    private boolean userLearnedDrawer;
    /**
     * True when onCreate received a saved bundle, so a recreated fragment does not force the
     * drawer open again.
     */
    private boolean restoredFromState;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    /**
     * Both panels stay null until setUp looks them up in the activity by id.
     */
    private View drawerView;
    private View filterDrawerView;
    /**
     * Defaults to 1 (Things), the first row after the header at 0; only the screen cases in
     * selectItem change it.
     */
    private int selectedPosition = 1;
    public NavigationDrawerFragment() {
    }

    /**
     * Requires the host to be an AppCompatActivity; callers use the returned action bar without a
     * null check.
     */
    private ActionBar getActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * The drawerLayout null check makes these queries return false before setUp has run.
     */
    public boolean isAnyDrawerOpen() {
        return drawerLayout != null && (drawerLayout.isDrawerOpen(drawerView) || drawerLayout.isDrawerOpen(filterDrawerView));
    }

    public boolean isNavigationDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
    }

    public boolean isFilterDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(filterDrawerView);
    }

    /**
     * fragmentId is the id of the navigation drawer panel; the filter panel is always found under
     * R.id.filter_drawer.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerView = getActivity().findViewById(fragmentId);
        this.filterDrawerView = getActivity().findViewById(R.id.filter_drawer);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar ab = this.getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {

                super.onDrawerOpened(drawerView);
                // The drawer can report open or close after this fragment is detached, when
                // getActivity() would be null.
                if (!isAdded())
                    return;

                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    // The field is set first so later checks in this instance don't depend on the
                    // asynchronous apply() having finished.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                // Rebuilding the menu reruns onCreateOptionsMenu, which shows the global menu only
                // while a drawer is open.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (!isAdded())
                    return;

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        if (!userLearnedDrawer && !restoredFromState) // If the user hasn't opened the drawer yet
            // and we're not restoring state,
            // then force open the drawer.
            this.drawerLayout.openDrawer(this.drawerView);


        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                // syncState makes the toggle indicator match whether the drawer is actually open
                // at that point.
                drawerToggle.syncState();
            }
        });

        // This listener is what delivers the onDrawerOpened and onDrawerClosed hooks above;
        // setDrawerListener replaces any earlier listener instead of adding one.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected in this fragment would
        // never be called.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            // The cast is rethrown with a clearer message, so a host that lacks the interface
            // fails at attach time.
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both flags are settled here, before setUp reads them.
        this.userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            restoredFromState = true;
        }


        // Only on a fresh start: a restored position is the user's later pick and keeps the screen
        // over a recreate. -1 means no position was passed.
        if (savedInstanceState == null && getActivity().getIntent() != null && getActivity().getIntent().getExtras() != null) {
            // Example: an extra of 3 starts on Modes; a missing key yields -1 and keeps the
            // default of 1.
            int requestedPosition = getActivity().getIntent().getExtras().getInt(STATE_SELECTED_POSITION, -1);
            if (requestedPosition != -1)
                this.selectedPosition = requestedPosition;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While any drawer is open, app-wide actions and the app title replace whatever the
        // current screen shows.
        if (drawerLayout != null && isAnyDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            restoreActionBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ListView itself is the fragment's whole view.
        this.drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer_list, container, false);

        // Creating our content list adapter
        final MenuListAdapter adapter = new MenuListAdapter(getActivity());
        // Rows are added in enum order, so each list position equals the DrawerItem index that
        // selectItem's switch expects.
        populateAdapter(adapter);

        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only rows the adapter reports as selectable reach selectItem.
                if (adapter.isSelectable(position))
                    selectItem(position);
            }
        });

        // Re-applies the saved or intent-given position, so the host is told which screen to show
        // as soon as the view exists; onAttach has already set callbacks by this point.
        selectItem(selectedPosition);
        return drawerList;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings returns 15 when a setting changed (e.g. the theme): recreate to show it.
        if (requestCode == 1 && resultCode == 15)
            getActivity().recreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must hear configuration changes to refresh its indicator.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps a detached fragment from calling back into the old
        // activity.
        callbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this back and sets restoredFromState.
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With the filter drawer open, home closes that drawer instead of letting the toggle open
        // or close the navigation drawer.
        if (this.isFilterDrawerOpen() && item.getItemId() == android.R.id.home && this.drawerToggle.isDrawerIndicatorEnabled()) {
            this.drawerLayout.closeDrawer(this.filterDrawerView);
            return true;
        }

        // The toggle consumes home taps by opening or closing the navigation drawer.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        Timber.tag("NavigationFragment").v("Inside NavigationFragment and hit option: %s", item.getTitle());

        return super.onOptionsItemSelected(item);
    }

    /**
     * Each category maps to one adapter call; a category outside these three adds no row, which
     * would shift every later position away from its index.
     */
    void populateAdapter(MenuListAdapter adapter) {
        for (DrawerItem drawerItem : DrawerItem.values()) {

            if (drawerItem.category == MenuListAdapter.RowType.Header) {
                adapter.addHeader(getString(drawerItem.titleResId));
            } else if (drawerItem.category == MenuListAdapter.RowType.Item) {
                adapter.addItem(getString(drawerItem.titleResId));
            } else if (drawerItem.category == MenuListAdapter.RowType.Navigable) {
                adapter.addRow(getString(drawerItem.titleResId), true);
            }
        }
    }

    /**
     * Action rows launch something and then re-check the previous row, so the highlight stays on
     * the current screen. Screen rows become the new selection and notify the host. Example:
     * tapping 9 while on 2 opens settings and leaves 2 checked. Positions not listed, such as
     * headers, change nothing and only close the drawer.
     */
    private void selectItem(int position) {
        int originalSelectedPosition = selectedPosition;

        switch (position) {
            case 10: // About
                UiHelper.showWebPage(getActivity(), "file:///android_asset/html/index.html");
                drawerList.setItemChecked(originalSelectedPosition, true);
                break;
            case 8: // SendFeedback
                UiHelper.sendFeedback(getActivity());
                drawerList.setItemChecked(originalSelectedPosition, true);
                break;
            case 9: // Settings
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                drawerList.setItemChecked(originalSelectedPosition, true);
                // onActivityResult acts only on request code 1.
                this.startActivityForResult(intent, 1); // provide a dummy request code so we know what we're returning from
                break;
            case 1: // Things
            case 2: // Phrases
            case 3: // Modes
            case 5: // Widgets
            case 6: // Tasker
            case 11: // Subscriptions
                // Only these rows change the remembered screen, which is what onSaveInstanceState
                // saves and onCreate restores.
                selectedPosition = position;

                if (drawerList != null)
                    drawerList.setItemChecked(position, true);
                // callbacks is null before onAttach and after onDetach, so a selection then only updates
                // the list.
                if (callbacks != null)
                    callbacks.onNavigationDrawerItemSelected(position);
                break;
            case 99:
                Toast.makeText(getActivity(), "Attempted unlockable: " + drawerList.getItemAtPosition(position).toString(), Toast.LENGTH_SHORT).show();
                drawerList.setItemChecked(originalSelectedPosition, true);
                break;

        }
        // The drawer is closed after every selection, including those arriving before setUp, when
        // drawerLayout is still null.
        if (drawerLayout != null)
            drawerLayout.closeDrawer(drawerView);
    }

    /**
     * Used while a drawer is open: standard navigation mode, with the app name shown as the title.
     */
    private void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setTitle(R.string.app_name);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * category chooses each row's kind in populateAdapter, and declaration order fixes list
     * positions, so reordering constants changes which positions selectItem receives.
     */
    public enum DrawerItem {
        Controllables(0, MenuListAdapter.RowType.Header, R.string.controllables),
        Things(1, MenuListAdapter.RowType.Item, R.string.things),
        Phrases(2, MenuListAdapter.RowType.Item, R.string.phrases),
        Modes(3, MenuListAdapter.RowType.Item, R.string.modes),
        Unlockables(4, MenuListAdapter.RowType.Header, R.string.unlockables),
        Widgets(5, MenuListAdapter.RowType.Item, R.string.widgets),
        Tasker(6, MenuListAdapter.RowType.Item, R.string.tasker),
        Other(7, MenuListAdapter.RowType.Header, R.string.other),
        SendFeedback(8, MenuListAdapter.RowType.Item, R.string.send_feedback),
        Settings(9, MenuListAdapter.RowType.Item, R.string.action_settings),
        About(10, MenuListAdapter.RowType.Item, R.string.about),
        Subscriptions(11, MenuListAdapter.RowType.Item, R.string.subscriptions);

        public int index;
        public MenuListAdapter.RowType category;
        public int titleResId;

        DrawerItem(int index, MenuListAdapter.RowType category, int titleResId) {
            this.index = index;
            this.category = category;
            this.titleResId = titleResId;
        }
    }

}
