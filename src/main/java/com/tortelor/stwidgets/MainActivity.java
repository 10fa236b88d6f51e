/*
 * Applies the saved theme, builds the drawer layout and makes sure one filter drawer exists, then
 * fills the content container with whichever screen the navigation drawer picks. Each pick
 * replaces the container's fragment, which is the one FilterDrawerFragment looks up by
 * R.id.container to pass on location picks.
 */
package com.tortelor.stwidgets;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.ThemeApplier;

/**
 * The main screen: a navigation drawer, a filter drawer (R.id.filter_drawer) and the content
 * container (R.id.container) that shows the screen picked in the navigation drawer.
 */
public class MainActivity extends AppCompatActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    public NavigationDrawerFragment navigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView, so the inflated views already
        // use the chosen style.
        new ThemeApplier(this).setThemeAndApply(AppSettings.getInstance(this).getTheme());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The navigation drawer fragment comes from the inflated layout, so this lookup has to
        // follow setContentView.
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawerLayout);
        // The trial dialog and notification open a purchase screen with the navigation drawer locked closed.
        if (getIntent().getBooleanExtra("disableNavigationDrawer", false))
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
        // After a recreation the fragment manager restores the earlier filter drawer, and this
        // check keeps a second one from being added.
        if (getSupportFragmentManager().findFragmentById(R.id.filter_drawer) == null)
            getSupportFragmentManager().beginTransaction().add(R.id.filter_drawer, new FilterDrawerFragment()).commit();
    }

    /**
     * Positions with no case, such as 4, leave the container as it is. Positions 5 and 6 both open
     * the same unlockables screen.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Positions are NavigationDrawerFragment.DrawerItem indexes.
        switch (position) {
            case 1: // Things
                showList(ThingFragment.ListType.Thing);
                break;
            case 2: // Phrases
                showList(ThingFragment.ListType.Phrase);
                break;
            case 3: // Modes
                showList(ThingFragment.ListType.Mode);
                break;
            case 11: // Subscriptions
                showList(ThingFragment.ListType.Subscription);
                break;
            case 5: // Widgets
            case 6: // Tasker
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new UnlockablesFragment())
                        .commit();
                break;
        }
    }

    /**
     * Replace rather than add, so the container holds only the newest list.
     */
    private void showList(ThingFragment.ListType listType) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, ThingFragment.newInstance(listType))
                .commit();
    }
}
