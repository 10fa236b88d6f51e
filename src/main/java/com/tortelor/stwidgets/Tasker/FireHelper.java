/*
 * Reads Tasker/Locale FIRE_SETTING intents and routes them by the integer fire_action stored in
 * the plugin bundle. getFireAction and getActionCode only extract the code, so callers can decide
 * things such as result codes before any work starts. handleFireIntent logs the request and then
 * acts on it: codes 1 to 3 run GetThingAction, GetModeAction or GetShmAction, code 0 passes the
 * bundle to CommandDispatcher, and any other code posts a notification. The shouldActuallyRun flag
 * suppresses the three query actions but not the code 0 dispatch.
 */
package com.tortelor.stwidgets.Tasker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.CommandDispatcher;

import timber.log.Timber;

// Functions for handling Tasker/Locale FIRE_SETTING intents.
public class FireHelper {

    /**
     * Returns -1 when the intent is null, carries another action or lacks the plugin bundle, and
     * otherwise the bundle's code; -1 matches none of the codes 0 to 3.
     */
    public static Integer getFireAction(Intent intent) {
        Integer actionCode = -1;
        if((intent != null && intent.getAction() != null) && intent.getAction().equals("com.twofortyfouram.locale.intent.action.FIRE_SETTING")) {
            Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            if(bundle == null) return actionCode;
            actionCode = getActionCode(bundle);
        }

        return actionCode;
    }

    /**
     * A bundle without fire_action yields 0, so it is treated as a toggle request; a null bundle
     * also yields 0.
     */
    public static Integer getActionCode(Bundle bundle) {
        if(bundle == null) return 0;
        return bundle.getInt("fire_action", 0);
    }

    static void handleFire(Context context, Intent intent) {
        // Always passes true, so the selected action really runs.
        handleFireIntent(context, intent, true);
    }

    static void handleFireIntent(Context context, Intent intent, boolean shouldActuallyRun) {

        // Intents with no action or any other action are ignored without logging.
        if((intent != null && intent.getAction() != null) && intent.getAction().equals("com.twofortyfouram.locale.intent.action.FIRE_SETTING")) {
            final String tag = "TaskerFireHelper";
            Timber.tag(tag).log(Log.DEBUG, "Parsing TASKER/LOCALE bundle for processing.");
            Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
            // Without the bundle there is no action code to switch on, so the intent's data
            // string, or "NULL", is logged as an error and processing stops.
            if(bundle == null) {
                String dataString = "NULL";
                if(intent.getDataString() != null) dataString = intent.getDataString();
                Timber.tag(tag).e(new Throwable("Extras Bundle is empty? " + dataString), "Extras Bundle with action is missing");
                return;
            }

            final Integer actionCode = FireHelper.getActionCode(bundle);

            // fire_action: 0 toggle thing, 1 get thing, 2 get mode, 3 get SHM status
            switch(actionCode) {
                case 1:
                    Timber.tag(tag).log(Log.INFO, "Get Thing");
                    if (shouldActuallyRun) {
                        GetThingAction getThingAction = new GetThingAction(context, intent);
                        getThingAction.execute();
                    }
                    break;
                case 2:
                    Timber.tag(tag).log(Log.INFO, "Get Mode");
                    if (shouldActuallyRun) {
                        GetModeAction getModeAction = new GetModeAction(context, intent);
                        getModeAction.execute();
                    }
                    break;
                case 3:
                    Timber.tag(tag).log(Log.INFO, "Get SHM status");
                    if (shouldActuallyRun) {
                        GetShmAction getShmAction = new GetShmAction(context, intent);
                        getShmAction.execute();
                    }
                    break;

                // Unlike cases 1 to 3, code 0 ignores shouldActuallyRun and always dispatches the
                // whole bundle with WidgetKind.TASKER_PLUGINS.
                case 0:
                    Timber.tag(tag).log(Log.INFO, "Toggle Thing");
                    CommandDispatcher.runFromBundle(context, WidgetKind.TASKER_PLUGINS, bundle);
                    break;
                default:
                    // Reached for any other stored code, for example 4 or a negative value.
                    UiHelper.showNotification(context, "Unknown plugin request.");
                    break;
            }

        }

    }
    

}
