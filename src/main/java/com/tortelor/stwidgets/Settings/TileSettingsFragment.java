/*
 * Settings screen for three Quick Settings tiles, each with an enable switch and a configure
 * entry. The switch turns the tile's component on or off through the package manager. Tapping
 * configure asks whether the tile should control a thing, a mode or a phrase, then opens the
 * matching activity with the tile number and request code 7173. onActivityResult reads the tile
 * number back from the returned bundle, saves the bundle through TileHelper and refreshes that
 * tile's summary. Summaries are first filled from TileHelper when the preferences are created.
 */
package com.tortelor.stwidgets.Settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tortelor.stwidgets.ModeTriggerActivity;
import com.tortelor.stwidgets.PhraseShortcutActivity;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.ThingShortcutActivity;
import com.tortelor.stwidgets.quicksettings.Tile1;
import com.tortelor.stwidgets.quicksettings.Tile2;
import com.tortelor.stwidgets.quicksettings.Tile3;
import com.tortelor.stwidgets.quicksettings.TileHelper;

import timber.log.Timber;

public class TileSettingsFragment extends PreferenceFragmentCompat {
    Preference.OnPreferenceClickListener configureClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Maps the clicked key to tile 1, 2 or 3, and any other key gets -2. onActivityResult
            // rejects any negative tile number it finds in the result.
            int tileNumber;
            switch (preference.getKey()) {
                case "tile1_configure":
                    tileNumber = 1;
                    break;
                case "tile2_configure":
                    tileNumber = 2;
                    break;
                case "tile3_configure":
                    tileNumber = 3;
                    break;
                default:
                    tileNumber = -2;
                    break;
            }

            final String labelThing = getString(R.string.thing);
            final String labelMode = getString(R.string.mode);
            final String labelPhrase = getString(R.string.phrase);

            // context is captured here because the dialog's click listener runs later and needs a
            // final reference.
            final Context context = getContext();
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("What would you like to control?");

            final int finalTileNumber = tileNumber;
            // Positions 0, 1 and 2 in this array decide which activity the listener below opens,
            // so the order here and in that switch must agree.
            String[] options = new String[]{labelThing, labelMode, labelPhrase};
            alert.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface di, int position) {
                    Intent intent = null;
                    switch (position) {
                        case 0:
                            intent = new Intent(context, ThingShortcutActivity.class);
                            break;
                        case 1:
                            intent = new Intent(context, ModeTriggerActivity.class);
                            break;
                        case 2:
                            intent = new Intent(context, PhraseShortcutActivity.class);
                            break;
                    }

                    if (intent != null) {
                        // The action marks the launch as tile configuration and tileID carries the
                        // tile number; 7173 must match the check in onActivityResult.
                        intent.setAction(getString(R.string.EXTRA_QUICKSETTINGS_TILE_CONFIGURE));
                        intent.putExtra("tileID", finalTileNumber);
                        startActivityForResult(intent, 7173);
                    }
                }
            });
            alert.show();

            return true;
        }
    };

    /**
     * For the three tile switches the component state changes before the value is stored.
     * Returning false for any other key keeps the preference from saving the new value.
     */
    Preference.OnPreferenceChangeListener tileEnabledChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            boolean enabled = (Boolean) newValue;
            Timber.tag("TileSettings").d("Setting " + preference.getKey() + " to " + enabled);

            switch (preference.getKey()) {
                case "tile1_enabled":
                    setTileEnabled(Tile1.class, enabled);
                    break;
                case "tile2_enabled":
                    setTileEnabled(Tile2.class, enabled);
                    break;
                case "tile3_enabled":
                    setTileEnabled(Tile3.class, enabled);
                    break;
                default:
                    return false;
            }

            return true;
        }
    };

    /**
     * tileClass names the tile component to change, and DONT_KILL_APP keeps the package manager
     * from killing the app when the state changes.
     */
    private void setTileEnabled(Class tileClass, boolean enabled) {
        int enabledSetting = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        getActivity().getPackageManager().setComponentEnabledSetting(
                new ComponentName(getContext(), tileClass),
                enabledSetting,
                PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_quicksettings_tiles);
        // TileHelper supplies each configure entry's summary from the saved tile configuration.
        TileHelper helper = new TileHelper(getContext());

        findPreference("tile1_enabled").setOnPreferenceChangeListener(tileEnabledChangeListener);
        Preference tile1ConfigPref = findPreference("tile1_configure");
        tile1ConfigPref.setOnPreferenceClickListener(configureClickListener);
        tile1ConfigPref.setSummary(helper.getTileLabel(1));

        findPreference("tile2_enabled").setOnPreferenceChangeListener(tileEnabledChangeListener);
        Preference tile2ConfigPref = findPreference("tile2_configure");
        tile2ConfigPref.setOnPreferenceClickListener(configureClickListener);
        tile2ConfigPref.setSummary(helper.getTileLabel(2));

        findPreference("tile3_enabled").setOnPreferenceChangeListener(tileEnabledChangeListener);
        Preference tile3ConfigPref = findPreference("tile3_configure");
        tile3ConfigPref.setOnPreferenceClickListener(configureClickListener);
        tile3ConfigPref.setSummary(helper.getTileLabel(3));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes, or with no extras, are ignored after the superclass
        // has seen them.
        if (requestCode == 7173 && data != null && data.getExtras() != null) {
            Bundle configureBundle = data.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            // The tile number is read from inside the returned bundle rather than from the intent
            // extras. A missing bundle or tileID gives -1, so a toast is shown and nothing is
            // saved.
            int tileNumber = configureBundle == null ? -1 : configureBundle.getInt("tileID", -1);
            if (tileNumber < 0) {
                Toast.makeText(getContext(), "Tile ID not found in returned bundle. Use Send Feedback if issue persists", Toast.LENGTH_LONG).show();
                return;
            }

            TileHelper helper = new TileHelper(getContext());
            helper.saveTileConfig(configureBundle, tileNumber);
            // Only tiles 1 to 3 get their summary refreshed; any other non-negative number is
            // saved but no entry changes.
            switch (tileNumber) {
                case 1:
                    findPreference("tile1_configure").setSummary(helper.getTileLabel(tileNumber));
                    break;
                case 2:
                    findPreference("tile2_configure").setSummary(helper.getTileLabel(tileNumber));
                    break;
                case 3:
                    findPreference("tile3_configure").setSummary(helper.getTileLabel(tileNumber));
                    break;
            }
        }
    }
}
