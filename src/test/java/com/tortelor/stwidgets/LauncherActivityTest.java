package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void launcherOpensMainActivityWithTheDrawerRows() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView drawer = (ListView) main.navigationDrawerFragment.getView();
        assertEquals(NavigationDrawerFragment.DrawerItem.values().length, drawer.getAdapter().getCount());
        assertEquals(main.getString(R.string.things), drawer.getAdapter().getItem(1));
        assertEquals(main.getString(R.string.action_settings), drawer.getAdapter().getItem(9));
        // First launch: the drawer is shown until the user has opened it once.
        assertTrue(main.navigationDrawerFragment.isNavigationDrawerOpen());
    }
}
