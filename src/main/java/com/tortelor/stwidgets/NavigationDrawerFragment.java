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

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Tracks whether the user has opened the drawer manually; until then the drawer is shown on launch.
     */
    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";
    /**
     * Used both as the saved-state key and as the Intent extra that picks the starting screen.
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
    private boolean userLearnedDrawer;
    private boolean restoredFromState;
    private DrawerLayout drawerLayout;
    private ListView drawerList;
    private View drawerView;
    private View filterDrawerView;
    /**
     * Defaults to 1, the Things row, because row 0 is the Controllables header and cannot be
     * selected.
     */
    private int selectedPosition = 1;
    public NavigationDrawerFragment() {
    }

    private ActionBar getActionBar() {
        return ((AppCompatActivity) n()).C();
    }

    public boolean isAnyDrawerOpen() {
        return drawerLayout != null && (drawerLayout.D(drawerView) || drawerLayout.D(filterDrawerView));
    }

    public boolean isNavigationDrawerOpen() {
        return drawerLayout != null && drawerLayout.D(drawerView);
    }

    public boolean isFilterDrawerOpen() {
        return drawerLayout != null && drawerLayout.D(filterDrawerView);
    }

    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        this.drawerView = n().findViewById(fragmentId);
        this.filterDrawerView = n().findViewById(R.id.filter_drawer);
        this.drawerLayout = drawerLayout;

        this.drawerLayout.U(R.drawable.drawer_shadow, GravityCompat.START);

        ActionBar ab = this.getActionBar();
        ab.s(true);
        ab.w(true);

        drawerToggle = new ActionBarDrawerToggle(n(), this.drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

            @Override
            public void b(View drawerView) {

                super.b(drawerView);
                if (!U())
                    return;

                // Stored only on the first manual open, so the preference is written once.
                if (!userLearnedDrawer) {
                    userLearnedDrawer = true;
                    PreferenceManager.getDefaultSharedPreferences(n()).edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }

                n().A();
            }

            @Override
            public void d(View drawerView) {
                super.d(drawerView);
                if (!U())
                    return;

                n().A();
            }
        };

        // Applies only on first use. After the user opens the drawer once, the flag is stored and
        // later launches start with it closed.
        if (!userLearnedDrawer && !restoredFromState) // If the user hasn't opened the drawer yet
            // and we're not restoring state,
            // then force open the drawer.
            this.drawerLayout.M(this.drawerView);


        // Defer code dependent on restoration of previous instance state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.l();
            }
        });

        // Registered last, after the toggle has been fully built.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public void d0(Bundle savedInstanceState) {
        super.d0(savedInstanceState);
        this.q1(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host activity that does not implement the interface fails here, at attach time.
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void j0(Bundle savedInstanceState) {
        super.j0(savedInstanceState);
        this.userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(n()).getBoolean(PREF_USER_LEARNED_DRAWER, false);
        // A saved position marks the fragment as restored, which stops setUp from forcing the
        // drawer open.
        if (savedInstanceState != null) {
            selectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            restoredFromState = true;
        }


        // Checked after the saved state, so a position passed in the Intent wins over a restored
        // one. -1 means no position was passed.
        if (n().getIntent() != null && n().getIntent().getExtras() != null) {
            int fragmentToNavTag = n().getIntent().getExtras().getInt(STATE_SELECTED_POSITION, -1);
            if (fragmentToNavTag != -1)
                this.selectedPosition = fragmentToNavTag;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Global actions appear only while a drawer is open. While setUp has not run, drawerLayout
        // is null and no menu is added.
        if (drawerLayout != null && isAnyDrawerOpen()) {
            inflater.inflate(R.menu.global, menu);
            restoreActionBar();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.drawerList = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer_list, container, false);

        // Creating our content list adapter
        final MenuListAdapter adapter = new MenuListAdapter(n());
        populateAdapter(adapter);

        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows are not selectable, so clicks on them are ignored.
                if (adapter.isSelectable(position))
                    selectItem(position);
            }
        });

        // Applies the restored or Intent-requested position as soon as the list exists.
        selectItem(selectedPosition);
        return drawerList;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void r0() {
        super.r0();
        // Cleared on detach so later selections do not reach the old activity.
        callbacks = null;
    }

    @Override
    public void F0(Bundle outState) {
        super.F0(outState);
        outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
    }

    @Override
    public boolean x0(MenuItem item) {
        // A Home press while the filter drawer is open is consumed here for the filter drawer
        // instead of going to the navigation toggle.
        if (this.isFilterDrawerOpen() && item.getItemId() == android.R.id.home && this.drawerToggle.f()) {
            this.drawerLayout.f(this.filterDrawerView);
            return true;
        }

        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        k.a.a_2.f("NavigationFragment").n("Inside NavigationFragment and hit option: %s", item.getTitle());

        return super.x0(item);
    }

    void populateAdapter(MenuListAdapter adapter) {
        // Rows are added in declaration order, so list positions follow the enum order.
        for (DrawerItem drawerItem : DrawerItem.values()) {

            if (drawerItem.category == MenuListAdapter.RowType.Header) {
                adapter.addHeader(O(drawerItem.titleResId));
            } else if (drawerItem.category == MenuListAdapter.RowType.Item) {
                adapter.addItem(O(drawerItem.titleResId));
            } else if (drawerItem.category == MenuListAdapter.RowType.Navigable) {
                adapter.addRow(O(drawerItem.titleResId), true);
            }
        }
    }

    private void selectItem(int position) {
        int originalSelectedPosition = selectedPosition;

        // Positions equal DrawerItem.index only because populateAdapter adds exactly one row per
        // enum value in declaration order. Header positions 0, 4 and 7 match no case and only
        // reach the drawer handling below.
        switch (position) {
            // About, SendFeedback and Settings open something else without changing
            // selectedPosition, so each re-checks the previous row to keep the highlight on the
            // current screen.
            case 10: // About
                UiHelper.showWebPage(n(), "file:///android_asset/html/index.html");
                drawerList.setItemChecked(originalSelectedPosition, true);
                break;
            case 8: // SendFeedback
                UiHelper.sendFeedback(n());
                drawerList.setItemChecked(originalSelectedPosition, true);
                break;
            case 9: // Settings
                Intent intent = new Intent(n(), SettingsActivity.class);
                drawerList.setItemChecked(originalSelectedPosition, true);
                // Request code 1 is the value any result from the settings screen comes back with.
                this.startActivityForResult(intent, 1); // provide a dummy request code so we know what we're returning from
                break;
            case 1: // Things
            case 2: // Phrases
            case 3: // Modes
            case 5: // Widgets
            case 6: // Tasker
            case 11: // Subscriptions
                // Only these rows change the remembered screen, which is what F0 saves and j0
                // restores.
                selectedPosition = position;

                if (drawerList != null)
                    drawerList.setItemChecked(position, true);
                // callbacks is null before onAttach and after r0, so a selection then only updates
                // the list.
                if (callbacks != null)
                    callbacks.onNavigationDrawerItemSelected(position);
                break;
            case 99:
                Toast.makeText(n(), "Attempted unlockable: " + drawerList.getItemAtPosition(position).toString(), Toast.LENGTH_SHORT).show();
                drawerList.setItemChecked(originalSelectedPosition, true);
                break;

        }
        // drawerLayout is null until setUp runs, so the first selection made from onCreateView
        // skips this step.
        if (drawerLayout != null)
            drawerLayout.f(drawerView);
    }

    private void restoreActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.t(true);
        actionBar.x(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.z(R.string.app_name);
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
     * index must equal each constant's declaration position (0..11), because selectItem switches
     * on the list position.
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
