/*
 * Shared logic for the numbered quick-settings tiles: each subclass gets its tile id from its
 * class name and reads that tile's stored configuration through a new TileHelper on every event. A
 * click runs the stored action if the tile is configured, otherwise it shows a dialog offering to
 * open SettingsActivity. Starting to listen and being added both refresh the label and icon from
 * the configuration.
 */
package com.tortelor.stwidgets.quicksettings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;
import android.widget.Toast;

import com.tortelor.stwidgets.Settings.SettingsActivity;

import timber.log.Timber;

@TargetApi(Build.VERSION_CODES.N)
public abstract class BaseTileService extends TileService {

    // The tile number is taken from the subclass name (Tile1, Tile2, ...)
    private int getTileId() {
        // For example Tile2 gives the simple name "Tile2", which parseTileId turns into 2 and so
        // into the preference file ending in 2; a subclass whose name isn't "Tile" plus digits
        // makes this throw.
        String s = this.getClass().getSimpleName();
        return new TileHelper(getApplicationContext()).parseTileId(s);
    }

    private void runOrConfigure() {
        TileHelper helper = new TileHelper(getApplicationContext());
        int id = getTileId();

        // An unconfigured tile never reaches runTile; setting it up is left to SettingsActivity.
        if (helper.isConfigured(id)) {
            Timber.tag("TileService").log(Log.DEBUG, "Tile has configuration. Running action.");
            helper.runTile(id);
        } else {
            Timber.tag("TileService").log(Log.DEBUG, "Tile DOES NOT have configuration. Prompting user to configure.");
            AlertDialog.Builder builder = new AlertDialog.Builder(BaseTileService.this);
            builder.setTitle("Configure the tile?")
                    .setMessage("This tile is currently not configured. Would you like to proceed to the configuration?")
                    .setPositiveButton("Configure", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(BaseTileService.this, SettingsActivity.class);
                            intent.setAction("com.tortelor.stwidgets.quicksettingstile");
                            // NEW_TASK is required when an activity is started from a service
                            // context rather than from an activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // showDialog collapses the quick-settings panel and shows the dialog on the tile's
            // behalf.
            showDialog(builder.create());
        }
    }

    private void refreshTile() {
        TileHelper helper = new TileHelper(getApplicationContext());
        int id = getTileId();

        // An unconfigured tile keeps the label and icon it already has.
        if (helper.isConfigured(id)) {
            Timber.tag("TileService").log(Log.DEBUG, "Tile is configured. Updating icon and label.");

            Tile tile = this.getQsTile();
            tile.setLabel(helper.getTileLabel(id));
            tile.setIcon(helper.getTileIcon(id));
            // Label and icon changes only appear after updateTile.
            tile.updateTile();
        }
    }

    @Override
    public void onClick() {
        Timber.tag("TileService").log(Log.DEBUG, this.getClass().getSimpleName() + " has been clicked.");
        runOrConfigure();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        Timber.tag("TileService").d(this.getClass().getSimpleName() + " IS LISTENING");
        refreshTile();
    }

    @Override
    public void onTileAdded() {
        Timber.tag("TileService").d(this.getClass().getSimpleName() + " ADDED");
        Toast t = Toast.makeText(this, "Tile added", Toast.LENGTH_LONG);
        t.show();

        TileHelper helper = new TileHelper(getApplicationContext());
        int id = getTileId();
        // Read before the refresh only for the log line below; refreshTile repeats the check
        // itself.
        boolean configured = helper.isConfigured(id);

        refreshTile();

        Timber.tag("TileService").log(Log.DEBUG, "Tile " + id + " is " + (configured ? "CONFIGURED" : "UNCONFIGURED") );
    }
}
