/*
 * Starts the app through LauncherActivity with a MAIN intent and checks that it lands on
 * MainActivity, whose navigation drawer holds one row per DrawerItem.
 */
package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherOpensMainActivityWithTheDrawerRows() {
        MainActivity main = (MainActivity) new AppDriver().launch(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        ListView drawer = (ListView) main.navigationDrawerFragment.getView();
        assertEquals(NavigationDrawerFragment.DrawerItem.values().length, drawer.getAdapter().getCount());
        // The rows are checked against string resources at fixed indexes, 1 for things and 9 for
        // settings, so reordering DrawerItem changes which text each index must match.
        assertEquals(main.getString(R.string.things), drawer.getAdapter().getItem(1));
        assertEquals(main.getString(R.string.action_settings), drawer.getAdapter().getItem(9));
        // First launch: the drawer is shown until the user has opened it once.
        assertTrue(main.navigationDrawerFragment.isNavigationDrawerOpen());
    }
}
