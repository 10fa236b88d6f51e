package com.tortelor.stwidgets.Tasker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.net.URISyntaxException;
import java.security.SecureRandom;

import timber.log.Timber;

/**
 * Extras of the Tasker plug-in protocol, on top of the Locale EDIT_SETTING / FIRE_SETTING /
 * REQUEST_QUERY intents: host capabilities, relevant variables, on-fire variable replacement,
 * synchronous execution with a timeout, returned variables and request-query pass-through data.
 */
public class TaskerIntents {

    private static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final String EXTRA_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    private static final String EXTRA_VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";

    private static final int CAPABILITY_SETTING_RETURN_VARIABLES = 2;
    private static final int CAPABILITY_CONDITION_RETURN_VARIABLES = 4;
    private static final int CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT = 8;
    private static final int CAPABILITY_RELEVANT_VARIABLES = 16;
    private static final int CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION = 32;

    /**
     * The capability flags come in the extras of the intent that opened the edit activity. They
     * may be null when the activity was not opened by a plug-in host.
     */
    private static boolean hostSupports(Bundle extrasFromHost, int capability) {
        if (extrasFromHost == null) return false;
        Object flags = extrasFromHost.get(EXTRA_HOST_CAPABILITIES);
        return flags instanceof Integer && ((Integer) flags & capability) != 0;
    }

    public static boolean supportsRelevantVariables(Bundle extrasFromHost) {
        return hostSupports(extrasFromHost, CAPABILITY_RELEVANT_VARIABLES);
    }

    /**
     * Each entry is "%name\nLabel\nDescription".
     */
    public static void addRelevantVariables(Intent resultIntent, String[] variables) {
        resultIntent.putExtra(EXTRA_RELEVANT_VARIABLES, variables);
    }

    /**
     * Puts the variables into the extras of a condition's reply, where the host reads them.
     */
    public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
        resultExtras.putBundle(EXTRA_VARIABLES, variables);
    }

    /**
     * Plug-in conditions and events (QUERY_CONDITION).
     */
    public static class Conditions {
        private static final String EXTRA_RESULT_RECEIVER = "net.dinglisch.android.tasker.EXTRA_RESULT_RECEIVER";

        /**
         * Here the capability flags come with the QUERY_CONDITION intent.
         */
        public static boolean supportsVariableReturn(Bundle extrasFromHost) {
            return hostSupports(extrasFromHost, CAPABILITY_CONDITION_RETURN_VARIABLES);
        }

        /**
         * A host that starts the query as a service hands it this receiver for the reply.
         */
        public static ResultReceiver getResultReceiver(Intent queryCondition) {
            return queryCondition.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        }
    }

    /**
     * Plug-in settings (actions).
     */
    public static class TaskerVariables {
        private static final String KEY_VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
        private static final String EXTRA_REQUESTED_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";
        private static final String EXTRA_COMPLETION_INTENT = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
        private static final String EXTRA_RESULT_CODE = "net.dinglisch.android.tasker.extras.RESULT_CODE";

        private static final int MAX_TIMEOUT_MS = 3599000;
        private static final int TIMEOUT_NEVER_MS = 3600000;

        /**
         * Tasker versions that replace variables on fire without announcing the capability are
         * recognised by the calling package and its version code.
         */
        public static boolean supportsVariableReplacement(Activity editActivity) {
            if (hostSupports(editActivity.getIntent().getExtras(), CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT)) {
                return true;
            }
            ComponentName caller = editActivity.getCallingActivity();
            if (caller == null) return false;
            String pkg = caller.getPackageName();
            if (!pkg.startsWith("net.dinglisch.android.tasker")) return false;
            try {
                return editActivity.getPackageManager().getPackageInfo(pkg, 0).versionCode > 80;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /**
         * The host replaces variables in the values of these bundle keys before it fires. The keys
         * are stored as one space-separated string, so a later call replaces an earlier one.
         */
        public static void setVariableReplaceKeys(Bundle resultBundle, String[] keys) {
            if (keys == null) return;
            StringBuilder joined = new StringBuilder();
            for (String key : keys) {
                if (key.contains(" ")) {
                    Timber.tag("TaskerIntents").w("Ignoring replace key with a space: %s", key);
                    continue;
                }
                if (joined.length() > 0) joined.append(' ');
                joined.append(key);
            }
            if (joined.length() > 0) resultBundle.putString(KEY_VARIABLE_REPLACE_KEYS, joined.toString());
        }

        public static boolean supportsTimeout(Bundle extrasFromHost) {
            return hostSupports(extrasFromHost, CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION);
        }

        /**
         * Asks the host to wait up to timeoutMs for signalFinish after firing.
         */
        public static void requestTimeout(Intent resultIntent, int timeoutMs) {
            if (timeoutMs < 0) return;
            if (timeoutMs > MAX_TIMEOUT_MS && timeoutMs != TIMEOUT_NEVER_MS) timeoutMs = MAX_TIMEOUT_MS;
            resultIntent.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMs);
        }

        public static boolean supportsVariableReturn(Bundle extrasFromHost) {
            return hostSupports(extrasFromHost, CAPABILITY_SETTING_RETURN_VARIABLES);
        }

        /**
         * Sends the completion intent the host put in the fire intent, with the result code and
         * the returned variables. Returns false when the fire intent has no completion intent.
         */
        public static boolean signalFinish(Context context, Intent fireIntent, int resultCode, Bundle variables) {
            String completion = fireIntent.getStringExtra(EXTRA_COMPLETION_INTENT);
            if (completion == null) return false;
            try {
                Intent done = Intent.parseUri(completion, Intent.URI_INTENT_SCHEME);
                done.putExtra(EXTRA_RESULT_CODE, resultCode);
                if (variables != null) done.putExtra(EXTRA_VARIABLES, variables);
                context.sendBroadcast(done);
                return true;
            } catch (URISyntaxException e) {
                Timber.tag("TaskerIntents").w(e, "Bad completion intent: %s", completion);
                return false;
            }
        }
    }

    /**
     * Pass-through data of REQUEST_QUERY intents: the host hands it back in the QUERY_CONDITION
     * that answers the request.
     */
    public static class Extras {
        private static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
        private static final String KEY_MESSAGE_ID = "net.dinglisch.android.tasker.MESSAGE_ID";

        private static final SecureRandom random = new SecureRandom();

        private static Bundle passThroughBundle(Intent requestQuery) {
            Bundle data = requestQuery.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
            if (data == null) {
                data = new Bundle();
                requestQuery.putExtra(EXTRA_PASS_THROUGH_DATA, data);
            }
            return data;
        }

        /**
         * Adds a random positive message id, so the host can tell one request from the next.
         */
        public static void addRequestQuery(Intent requestQuery) {
            passThroughBundle(requestQuery).putInt(KEY_MESSAGE_ID, random.nextInt(Integer.MAX_VALUE));
        }

        /**
         * The pass-through data the host handed back with a QUERY_CONDITION, or null.
         */
        public static Bundle getPassThroughData(Intent queryCondition) {
            return queryCondition.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
        }

        /**
         * The message id added by addRequestQuery, or -1 when the query carries none.
         */
        public static int getMessageId(Intent queryCondition) {
            Bundle data = getPassThroughData(queryCondition);
            return data == null ? -1 : data.getInt(KEY_MESSAGE_ID, -1);
        }

        /**
         * Adds the given values to the pass-through data; keys already there are kept.
         */
        public static void addBundle(Intent requestQuery, Bundle data) {
            passThroughBundle(requestQuery).putAll(data);
        }
    }
}
