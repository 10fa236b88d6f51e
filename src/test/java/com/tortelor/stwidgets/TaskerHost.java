package com.tortelor.stwidgets;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.tortelor.stwidgets.Tasker.FireReceiver;
import com.tortelor.stwidgets.Tasker.FireService;
import com.tortelor.stwidgets.Tasker.QueryReceiver;
import com.tortelor.stwidgets.Tasker.QueryService;
import com.tortelor.stwidgets.Tasker.TaskerIntents;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

/**
 * Tasker's part of the plug-in protocol, which Tasker itself can't play here: it opens a plug-in's
 * screen as Tasker does, keeps what the screen saves, fires a saved action, and queries a saved
 * condition after the app's request, then reads what the app answers.
 */
public class TaskerHost {
    public static final String EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";
    public static final String EDIT_EVENT = "net.dinglisch.android.tasker.ACTION_EDIT_EVENT";
    public static final String BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    private static final String COMPLETION = "net.dinglisch.android.tasker.extras.COMPLETION_INTENT";
    private static final String VARIABLES = "net.dinglisch.android.tasker.extras.VARIABLES";
    private static final String PASS_THROUGH = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    /** Return variables, condition variables, on-fire replacement, relevant variables, timeouts. */
    public static final int ALL_CAPABILITIES = 2 | 4 | 8 | 16 | 32;
    private static final String DONE = "tasker.host.ACTION_DONE";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppDriver driver;
    private final int capabilities;
    private Activity screen;

    public TaskerHost(AppDriver driver, int capabilities) {
        this.driver = driver;
        this.capabilities = capabilities;
    }

    /** Opens the plug-in's screen, as Tasker does when the user adds the action or event. */
    public Activity open(Class<? extends Activity> type, String action) {
        screen = driver.launch(type, new Intent(action).putExtra(CAPABILITIES, capabilities));
        return screen;
    }

    /** What the screen last opened returned to Tasker. */
    public Intent saved() {
        return shadowOf(screen).getResultIntent();
    }

    /**
     * Fires the saved action as Tasker does: an ordered FIRE_SETTING broadcast to the app with the
     * saved bundle, the variables replaced in its replace keys, and a completion intent. Gives what
     * the app sent back: the completion intent, or the receiver's result code as RESULT_CODE.
     */
    public Intent fire(Map<String, String> variables) {
        Intent[] answer = {null};
        app.sendOrderedBroadcast(fireIntent(variables).setClass(app, FireReceiver.class), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = new Intent().putExtra("RESULT_CODE", getResultCode());
            }
        }, null, 0, null, null);
        driver.settle();
        return completion(answer[0]);
    }

    /** Fires the saved action through the app's service, Tasker's other way to fire. */
    public Intent fireService(Map<String, String> variables) {
        Robolectric.buildIntentService(FireService.class, fireIntent(variables)).create().handleIntent();
        driver.settle();
        return completion(null);
    }

    private Intent completion(Intent answer) {
        for (Intent sent : shadowOf(app).getBroadcastIntents())
            if (DONE.equals(sent.getAction()))
                answer = sent;
        return answer;
    }

    private Intent fireIntent(Map<String, String> variables) {
        shadowOf(app).clearBroadcastIntents();
        Bundle bundle = new Bundle(saved().getBundleExtra(BUNDLE));
        String keys = bundle.getString("net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS", "");
        for (String key : keys.split(" ")) {
            if (bundle.get(key) instanceof String)
                bundle.putString(key, replace(bundle.getString(key), variables));
        }
        return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra(BUNDLE, bundle)
                .putExtra(CAPABILITIES, capabilities)
                .putExtra(COMPLETION, new Intent(DONE).toUri(Intent.URI_INTENT_SCHEME));
    }

    private static String replace(String value, Map<String, String> variables) {
        for (Map.Entry<String, String> variable : variables.entrySet())
            value = value.replace(variable.getKey(), variable.getValue());
        return value;
    }

    /** The variables a completion intent or a query reply carries. */
    public static Bundle variables(Intent answer) {
        return answer.getBundleExtra(VARIABLES);
    }

    /** The result code and variables of an answer, for the start command. */
    public static String describe(Intent answer) {
        if (answer == null)
            return "nothing";
        int code = answer.getIntExtra("RESULT_CODE", answer.getIntExtra("net.dinglisch.android.tasker.extras.RESULT_CODE", 0));
        Bundle variables = variables(answer);
        StringBuilder text = new StringBuilder("result code " + code);
        for (String name : variables == null ? new TreeSet<String>() : new TreeSet<>(variables.keySet())) {
            Object value = variables.get(name);
            text.append(", ").append(name).append('=').append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
        }
        return text.toString();
    }

    /**
     * The QUERY_CONDITION Tasker sends for the saved event after the app's request for a push
     * message with this data, which the push service makes as this does: the screen, a message id
     * and the message data.
     */
    public Intent query(String... pushKeysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < pushKeysAndValues.length; i += 2)
            data.putString(pushKeysAndValues[i], pushKeysAndValues[i + 1]);
        Intent request = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", screen.getClass().getName());
        TaskerIntents.Extras.addRequestQuery(request);
        TaskerIntents.Extras.addBundle(request, data);
        return new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .putExtra(BUNDLE, saved().getBundleExtra(BUNDLE))
                .putExtra(CAPABILITIES, capabilities)
                .putExtra(PASS_THROUGH, request.getBundleExtra(PASS_THROUGH));
    }

    /**
     * Sends the query as Tasker does, as an ordered broadcast to the app whose result starts as
     * unknown (18); gives the app's answer: RESULT_CODE and the variables.
     */
    public Intent ask(Intent query) {
        Intent[] answer = {null};
        app.sendOrderedBroadcast(query.setClass(app, QueryReceiver.class), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer[0] = new Intent().putExtra("RESULT_CODE", getResultCode())
                        .putExtras(getResultExtras(true));
            }
        }, null, 18, null, null);
        ShadowLooper.idleMainLooper();
        return answer[0];
    }

    /** Asks through the app's service, with a receiver for the reply, Tasker's other way to ask. */
    public Intent askService(Intent query) {
        Intent[] answer = {null};
        query.putExtra("net.dinglisch.android.tasker.EXTRA_RESULT_RECEIVER", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                answer[0] = new Intent().putExtra("RESULT_CODE", resultCode);
                if (resultData != null)
                    answer[0].putExtras(resultData);
            }
        });
        Robolectric.buildIntentService(QueryService.class, query).create().handleIntent();
        return answer[0];
    }
}
