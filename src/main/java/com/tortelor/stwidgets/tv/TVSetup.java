/*
 * Runs the TV pairing flow. A Leanback guided step shows the pairing address, fetches a one-time
 * code over HTTP and then waits on a Socket.IO connection for a token. On first creation the
 * activity adds SetupFragment as the root step. onViewCreated requests the code through Retrofit,
 * and pairingCallback shows it, opens a socket at the pairing URL plus the code, and arms a
 * 20-minute timeout. An auth_token event stores the token and chains GetEndpointTask,
 * GetThingsTask and the closing of the activity. onPause tears down the socket and the timeout.
 */
package com.tortelor.stwidgets.tv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.tasks.GetEndpointTask;
import com.tortelor.stwidgets.tasks.GetThingsTask;
import com.tortelor.stwidgets.tasks.ResultListener;
import com.tortelor.stwidgets.tv.Models.Pairing;
import com.tortelor.stwidgets.tv.pairing.PairingApi;

import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import timber.log.Timber;

/**
 * Shows the pairing steps for authenticating the TV app.
 *
 */
public class TVSetup extends Activity
{

    // Returns the "data" string of a JSON socket payload, or "" when there is none.
    public static String extractData(Object... args) {
        // Only the first argument is inspected, and only when it is a JSONObject, so a string
        // payload or an empty argument list yields "".
        if (args.length > 0 && (args[0] instanceof JSONObject)) {
            JSONObject jsonObject = (JSONObject) args[0];
            if (jsonObject.has("data")) {
                try {
                    return jsonObject.getString("data");
                } catch (JSONException e) {
                    // A JSONException is printed and falls through to the empty-string result.
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Add the setup fragment only when first created
        if (savedInstanceState == null) {
            // On re-creation the fragment manager restores the existing step, so adding another
            // one is skipped.
            SetupFragment f = new SetupFragment();
            GuidedStepFragment.addAsRoot(this, f, android.R.id.content);
        }
    }

    public static class SetupFragment extends GuidedStepFragment {

        /**
         * Bound to the Looper of the thread that creates the fragment; the only runnable it
         * carries is killSocketTask.
         */
        private Handler handler = new Handler();
        /**
         * Set in onViewCreated to the guidance description view, so the code and the error texts
         * overwrite the "And enter: " placeholder.
         */
        private TextView codeView;
        /**
         * Null until a code arrives, and null again after killSocket.
         */
        private Socket socket;
        private Callback<Pairing> pairingCallback = new Callback<Pairing>() {
            @Override
            public void onResponse(Call<Pairing> call, Response<Pairing> response) {
                // A missing body and a body without a code both end up as null and show the error
                // text.
                String code = response.body() != null ? response.body().code : null;
                Timber.tag("TVSetup").log(Log.DEBUG, "Code is: " + code);

                if (code == null) {
                    Timber.tag("TVSetup").log(Log.DEBUG, "Body is: " + response.body());
                    codeView.setText("ERROR GETTING CODE");
                    return;
                }
                // Puts a space after every full group of four characters unless the group ends the
                // string. For example, ABCDEFGHIJ becomes ABCD EFGH IJ, and ABCDEFGH becomes ABCD
                // EFGH.
                codeView.setText("And enter: " + code.replaceAll("(.{4})(?!$)", "$1 "));

                // kill the socket in 20 minutes
                handler.postDelayed(killSocketTask, 20 * 60 * 1000);

                try {
                    // The socket address is the pairing base URL, a slash, and the trimmed code. A
                    // URISyntaxException only prints a stack trace, which leaves the socket null
                    // while the timeout stays armed.
                    socket = io.socket.client.IO.socket(AppSettings.getInstance(getActivity()).getTvPairUrl() + "/" + code.trim());
                    registerSocketListeners(socket);
                    socket.connect();
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<Pairing> call, Throwable t) {
                // On a network or conversion failure only the error text is shown; no socket or
                // timeout is set up.
                codeView.setText("ERROR GETTING CODE");
            }
        };

        private Runnable killSocketTask = new Runnable() {
            public void run() {
                Timber.tag("TVSetup").log(Log.DEBUG,
                        "Killing socket in runnableKillSocket runnable.");

                killSocket();
            }
        };

        /**
         * Called both by the timeout and by onPause, so the timed-out text also appears when the
         * screen pauses. It disconnects, removes every listener with off() and clears the field,
         * so a second call only sets the text and logs.
         */
        private void killSocket() {
            if (codeView != null) {
                codeView.setText("Timed out. Please start over.");
            }

            if (socket != null) {
                socket.disconnect();
                socket.off();
                socket = null;
            }
            Timber.tag("TVSetup").log(Log.DEBUG, "Socket kill complete.");
        }


        /**
         * The socket parameter is final so that the anonymous listeners can capture it to call id,
         * emit and disconnect.
         */
        private void registerSocketListeners(final Socket socket) {
            socket.on("connect", new io.socket.emitter.Emitter.Listener() {
                @Override
                public void call(Object... objects) {
                    Timber.tag("TVSetup").log(Log.DEBUG, "Socket: EVENT_CONNECT");
                    Timber.tag("TVSetup").log(Log.DEBUG, "Connection ID: " + socket.id());
                }
            });

            socket.on("auth_token", new io.socket.emitter.Emitter.Listener()  {
                @Override
                public void call(Object... args) {
                    Timber.tag("TVSetup").log(Log.DEBUG, "Socket: AUTH_TOKEN");

                    // extractData yields "" when the payload has no data field, and such an event
                    // then does nothing.
                    String authToken = extractData(args);
                    if (authToken != null && !authToken.isEmpty()) {

                        // Save the auth token.
                        SharedPreferences sp = getActivity().getSharedPreferences("PREFS", Context.MODE_PRIVATE);
                        // commit writes synchronously, so the token is stored before
                        // GetEndpointTask starts.
                        sp.edit().putString("access_token", authToken).commit();

                        // This disconnects the socket, but its listeners and the 20-minute timeout
                        // stay registered until killSocket runs.
                        socket.disconnect();

                        // Starts the chain: when the endpoint task reports, loadThingsAction
                        // starts GetThingsTask, and finishAction then closes the activity.
                        new GetEndpointTask(getActivity(), loadThingsAction).execute();
                    }
                }
            });

            socket.on("ping", new io.socket.emitter.Emitter.Listener()  {
                @Override
                public void call(Object... args) {
                    Timber.tag("TVSetup").log(Log.DEBUG, "Socket: PING → PONG");

                    // Answers a server ping by emitting a fixed string on the "my broadcast event"
                    // channel.
                    socket.emit("my broadcast event", "PING RESPONSE HERE");
                }
            });

            // Register basic messages
            socket.on("message", new io.socket.emitter.Emitter.Listener()  {
                @Override
                public void call(Object... args) {
                    Timber.tag("TVSetup").log(Log.DEBUG, "Received message");

                    String body = "";
                    // Logs the first argument as text, or an empty string when it is null.
                    if (args[0] != null) body = (String) args[0];
                    Timber.tag("TVSetup").d(body);

                }
            });

            socket.on("my response", new io.socket.emitter.Emitter.Listener()  {
                @Override
                public void call(Object... args) {
                    Timber.tag("TVSetup").log(Log.DEBUG, "Received message MY RESPONSE");

                    String body = extractData(args);
                    Timber.tag("TVSetup").d(body);
                }
            });

        }

        @Override
        public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
            Drawable icon = getResources().getDrawable(
                    R.drawable.ic_account_location);

            // The title holds the pairing page address, the breadcrumb holds the instruction to
            // visit it, and the description holds the placeholder that pairingCallback later
            // overwrites.
            String title = AppSettings.getInstance(getActivity()).getTvPairUrl() + "/pair";
            String breadcrumb = "To get started, go to";
            String description = "And enter: ";
            return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
        }

        /**
         * Adds no actions, so the step shows only its guidance.
         */
        @Override
        public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        }

        @Override
        public void onGuidedActionClicked(GuidedAction action) {
            // Any action with a nonzero id closes the activity, though onCreateActions adds none.
            if (action.getId() != 0L) {
                getActivity().finishAfterTransition();
            }
        }

        // Listener adapter implementations as callbacks to Tasks
        ResultListener loadThingsAction = new ResultListener() {
            @Override
            public void onResult(Object responseObj) {
                // load the things, then finish
                new GetThingsTask(getActivity(), finishAction).execute();

            }
        };

        /**
         * Last link of the chain: the result of GetThingsTask is ignored and the activity
         * finishes.
         */
        ResultListener finishAction = new ResultListener() {
            @Override
            public void onResult(Object responseObj) {
                // close the setup activity
                getActivity().finishAfterTransition();
            }
        };

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Get the views used in this activity.

            codeView = (TextView) view.findViewById(R.id.guidance_description);

            // The pairing base URL from AppSettings serves as the Retrofit base, so the code
            // request goes to pair/code relative to it.
            Retrofit retrofit =
                    new Retrofit.Builder()
                            .baseUrl(AppSettings.getInstance(getActivity()).getTvPairUrl())
                            .addConverterFactory(GsonConverterFactory.create())
                            .build();

            PairingApi api = retrofit.create(PairingApi.class);
            Call<Pairing> call = api.getPairingCode();
            // The request is asynchronous and runs once per view creation, so a recreated view
            // fetches a new code.
            call.enqueue(pairingCallback);
        }

        @Override
        public void onPause() {

            Timber.tag("TVSetup").log(Log.DEBUG, "Pausing Setup activity.");

            // The socket is torn down first, then the pending timeout is dropped so it cannot fire
            // after the pause.
            killSocket();

            handler.removeCallbacks(killSocketTask);

            super.onPause();

            Timber.tag("TVSetup").log(Log.DEBUG, "COMPLETED pausing setup activity.");
        }
    }

}
