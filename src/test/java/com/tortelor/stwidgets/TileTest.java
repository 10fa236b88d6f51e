package com.tortelor.stwidgets;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import com.tortelor.stwidgets.quicksettings.Tile1;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Quick-settings tiles: switched on and set up in Settings, then shown and tapped in System UI. */
@RunWith(RobolectricTestRunner.class)
public class TileTest {
    @Rule
    public final SignedInHub signedIn = new SignedInHub();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver = new AppDriver();

    @Test
    public void modeTileSetUpInSettingsShowsItsModeAndChangesItWhenTapped() {
        driver.launch(MainActivity.class, new Intent());
        driver.tap("Settings");
        driver.tap("Quick settings tiles");
        driver.tap("Enabled");
        driver.tap("Configure");
        driver.tap("Mode");
        driver.tap("Cabin");
        // "Home" names a location too, so the Cabin's mode is picked in its own list.
        ((Spinner) driver.current().findViewById(R.id.spinner_modes)).setSelection(1);
        driver.tap("Save");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, Tile1.class)));

        assertEquals("Mode: Home", driver.tapTile(Tile1.class));
        assertEquals("Home", signedIn.hub.currentMode("loc-cabin"));
    }
}
