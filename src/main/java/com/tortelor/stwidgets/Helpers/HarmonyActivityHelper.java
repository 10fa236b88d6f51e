/*
 * Turns a thing's "activities" attribute, a JSON array of objects with "id", "name" and "type",
 * into a list of activity entries. It shows their names in a picker dialog. Tapping a row starts a
 * ThingSendCommandTask that sends "startActivity" with the chosen activity's id, the thing's
 * deviceId and its externalId. parseActivities never returns null: empty input gives an empty
 * list, and a parse error returns whatever entries were built before it.
 */
package com.tortelor.stwidgets.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.ThingSendCommandTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import timber.log.Timber;

public class HarmonyActivityHelper {
    public static String tag = "HarmonyHelper";

    public static void showActivityPicker(final Context context, final Thing thing) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final List<ActivityInfo> hubActivities = parseActivities(thing.getAttribute("activities"));

        // The names array keeps the list's order, so the dialog's "which" index picks the same
        // ActivityInfo at hubActivities.get(which).
        String[] actNames = new String[hubActivities.size()];
        for (int count = 0; count < hubActivities.size(); count++) {
            actNames[count] = hubActivities.get(count).activityName;
        }

        builder.setTitle("Select an Activity").setItems(actNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ThingSendCommandTask cmdTask = new ThingSendCommandTask(context, thing.deviceId, "startActivity", new String[] {hubActivities.get(which).activityId}, thing.externalId);
                cmdTask.execute();
            }
        });

        builder.create().show();
    }

    public static List<ActivityInfo> parseActivities(String activities) {
        List<ActivityInfo> results = new ArrayList<>();

        // "".equals is used so a null argument does not throw here. Only the empty string takes
        // this early return.
        if ("".equals(activities)) {
            Timber.tag(tag).e("JSON string to parse was empty");
            return results;
        }

        try {
            JSONArray activitiesJson = new JSONArray(activities);
            Timber.tag(tag).d(String.format("Activities found: %d", activitiesJson.length()));
            for (int i = 0; i < activitiesJson.length(); i++) {
                JSONObject activityJson = activitiesJson.getJSONObject(i);
                String actId = activityJson.getString("id");
                String actName = activityJson.getString("name");
                // "type" must be present and numeric, or getInt throws and parsing stops, even
                // though ActivityInfo does not keep the value.
                int actType = activityJson.getInt("type");
                // ActivityInfo is a non-static inner class, so it needs an enclosing instance; a
                // throwaway helper object supplies it.
                ActivityInfo info = new HarmonyActivityHelper().new ActivityInfo(actId, actName, actType);

                results.add(info);
            }
        } catch (Exception e) {
            Timber.tag(tag).e(e, "exception");
            // Entries added before the failing element are kept. For example, if the second of
            // three objects lacks "name", the result holds only the first.
            return results;
        }

        return results;
    }

    public class ActivityInfo {
        public String activityName;

        public String activityId;


        public ActivityInfo(String actId, String actName, int actType) {
            activityId = actId;
            activityName = actName;
        }

        @Override
        public String toString() {
            // The dialog and any ArrayAdapter show this name for the entry.
            return activityName;
        }
    }
}
