/*
 * Reads and writes each quick-settings tile's configuration in a per-tile SharedPreferences file
 * and turns it into a label, an icon, a configured check or a command run. Every reader applies
 * the same precedence: mode first, then routine (phraseID), then thing (thingID), so a stored mode
 * hides any routine or thing keys. saveTileConfig writes every key at once from a settings Bundle,
 * and runTile rebuilds a Bundle in that key layout for CommandDispatcher. BaseTileService checks
 * isConfigured before running a tile or updating its label and icon.
 */
package com.tortelor.stwidgets.quicksettings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.Routine;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.CommandDispatcher;

import timber.log.Timber;

/**
 * Each tile's settings live in the preference file "com.tortelor.stwidgets.quicksettingstile"
 * plus its id; tile 2 uses "…quicksettingstile2".
 */
public class TileHelper {

    /**
     * Used for every preferences lookup and for ThingsHelper; BaseTileService passes the
     * application context.
     */
    Context context;

    public TileHelper(Context context) {
        this.context = context;
    }

    /**
     * Strips every "Tile" and "tile" and parses what is left, so "Tile3" gives 3; any other
     * leftover character, as in "MyTile3", makes Integer.parseInt throw NumberFormatException.
     */
    public int parseTileId(String name) {
        return Integer.parseInt(name.replace("Tile", "").replace("tile",""));
    }

    public String getTileLabel(int id) {
        SharedPreferences prefs = context.getSharedPreferences("com.tortelor.stwidgets.quicksettingstile" + id, Context.MODE_PRIVATE);

        String mode = prefs.getString("mode", null);
        String phraseId = prefs.getString("phraseID", null);

        String thingId = prefs.getString("thingID", null);
        String command = prefs.getString("command", null);

        // A stored mode "Home" yields "Mode: Home" even if routine or thing keys are also present.
        if (mode != null) {
            return "Mode: " + mode;
        } else if (phraseId != null) {
            Routine phrase = new ThingsHelper(context).findPhraseById(phraseId);
            // Falls back to the raw routine id when ThingsHelper can't find it, e.g. "Routine:
            // abc".
            if (phrase != null) return "Routine: " + phrase.name;
            else return "Routine: " + phraseId;
        } else if (thingId != null) {
            String cmd = command != null ? command : "";
            Thing thing = new ThingsHelper(context).findThingById(thingId);
            // A found thing "Lamp" with command "on" gives "Lamp on", and without a command "Lamp
            // " with a trailing space; an unknown thing gives "on <thingID>" or just the id.
            if (thing != null) return thing.name + " " + cmd;
            else {
                if (command != null) {
                    return command + " " + thingId;
                } else {
                    return thingId;
                }
            }
        }

        // Reached only when none of mode, phraseID or thingID is stored.
        return "";
    }

    /**
     * Icon requires API 23 (M).
     */
    @TargetApi(Build.VERSION_CODES.M)
    public Icon getTileIcon(int id) {
        SharedPreferences prefs = context.getSharedPreferences("com.tortelor.stwidgets.quicksettingstile" + id, Context.MODE_PRIVATE);

        String mode = prefs.getString("mode", null);
        String phraseId = prefs.getString("phraseID", null);

        String thingId = prefs.getString("thingID", null);
        String command = prefs.getString("command", null);

        // Same precedence as the label; a thingID alone is enough for the thing icon here, while
        // isConfigured also needs a command, and an empty configuration gets the notification
        // icon.
        if (mode != null) {
            return Icon.createWithResource(context, R.drawable.ic_home_black_24dp);
        } else if (phraseId != null) {
            return Icon.createWithResource(context, R.drawable.ic_phrase_icon);
        } else if (thingId != null) {
            return Icon.createWithResource(context, R.drawable.ic_thing_icon);
        } else {
            return Icon.createWithResource(context, R.drawable.ic_notification_icon);
        }
    }

    public boolean isConfigured(int id) {
        SharedPreferences prefs = context.getSharedPreferences("com.tortelor.stwidgets.quicksettingstile" + id, Context.MODE_PRIVATE);

        String mode = prefs.getString("mode", null);
        String phraseId = prefs.getString("phraseID", null);

        String thingId = prefs.getString("thingID", null);
        String command = prefs.getString("command", null);

        // A mode or phraseID counts on its own, but a thing counts only together with its command.
        return mode != null
                || phraseId != null
                || (thingId != null && command != null);
    }

    /**
     * Rebuilds the Bundle layout that saveTileConfig received, carrying only the
     * highest-precedence action; BaseTileService calls this only after isConfigured returns true.
     */
    public void runTile(int id) {
        SharedPreferences prefs = context.getSharedPreferences("com.tortelor.stwidgets.quicksettingstile" + id, Context.MODE_PRIVATE);

        String mode = prefs.getString("mode", null);
        String phraseId = prefs.getString("phraseID", null);
        String thingId = prefs.getString("thingID", null);
        String command = prefs.getString("command", null);

        String locationId = prefs.getString("locationID", null);

        Bundle bundle = new Bundle();
        if (mode != null) {
            Timber.tag("TileHelper").log(Log.DEBUG, "Running MODE from tile " + id);
            bundle.putString("mode", mode);
        }
        else if (phraseId != null) {
            Timber.tag("TileHelper").log(Log.DEBUG, "Running ROUTINE from tile " + id);
            bundle.putString("phraseID", phraseId);
        }
        else if (thingId != null) {
            Timber.tag("TileHelper").log(Log.DEBUG, "Controlling THING from tile " + id);
            bundle.putString("thingID", thingId);
            bundle.putString("command", command);

            // The "" default covers keys never saved or removed by a null save; a stored
            // "int,string" becomes {"int", "string"}.
            String params = prefs.getString("arg_types", "");
            String args = prefs.getString("arguments", "");

            // Lists are stored comma-joined, so a value containing a comma splits into two
            // entries. An absent or empty list becomes an empty array.
            String[] params_array = params.isEmpty() ? new String[0] : params.split(",");
            String[] args_array = args.isEmpty() ? new String[0] : args.split(",");

            bundle.putStringArray("arg_types", params_array);
            bundle.putStringArray("arguments", args_array);
        }

        // locationID is added whichever action branch ran.
        if (locationId != null) {
            bundle.putString("locationID", locationId);
        }

        // The rebuilt bundle is dispatched as WidgetKind.WIDGETS; nothing is returned to the tile.
        CommandDispatcher.runFromBundle(context, WidgetKind.WIDGETS, bundle);
    }

    /**
     * target is the tile id; every key is rewritten, so this replaces that tile's whole previous
     * configuration.
     */
    public void saveTileConfig(Bundle bundle, int target) {
        String locationId = bundle.getString("locationID");
        String mode = bundle.getString("mode");
        String phraseId = bundle.getString("phraseID");
        String thingId = bundle.getString("thingID");
        String command = bundle.getString("command");

        boolean paramOverriden = bundle.getBoolean("isParameterOverridden", false);

        String[] argTypes = bundle.getStringArray("arg_types");
        String[] arguments = bundle.getStringArray("arguments");

        SharedPreferences prefs = context.getSharedPreferences("com.tortelor.stwidgets.quicksettingstile" + target, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // putString with null removes the key, so saving a thing configuration clears an older
        // mode or phraseID that would otherwise win the precedence in every reader.
        editor.putString("mode", mode);
        editor.putString("phraseID", phraseId);
        editor.putString("thingID", thingId);
        editor.putString("command", command);
        editor.putString("locationID", locationId);
        editor.putBoolean("isParameterOverridden", paramOverriden);
        // Stored comma-separated; runTile splits them on ","
        editor.putString("arg_types", argTypes != null ? TextUtils.join(",", argTypes) : null);
        editor.putString("arguments", arguments != null ? TextUtils.join(",", arguments) : null);
        // commit blocks until the values are written to disk, unlike apply.
        editor.commit();
    }
}
