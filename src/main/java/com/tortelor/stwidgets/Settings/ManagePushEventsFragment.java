/*
 * Diagnoses push delivery from a settings screen: it shows the current cloud messaging
 * registration ID, copies it to the clipboard, requests a fresh one, and posts a test ping
 * carrying the ID to a web service. onCreateView must run first, since it sets the context, text
 * view and preference key that the other methods read. Results from the HTTP call and from the
 * PING and FCMID broadcasts are all written into one text view. The two receivers are only
 * registered between onStart and onStop. A checkbox persists the debug-notification flag in the
 * default shared preferences.
 */
package com.tortelor.stwidgets.Settings;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.tortelor.stwidgets.GCM.ForceRefreshTask;
import com.tortelor.stwidgets.GCM.GcmHelper;
import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.api.PingService;
import com.tortelor.stwidgets.tasks.ResultListener;
import com.tortelor.stwidgets.webservice.models.PingBody;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

import timber.log.Timber;

public class ManagePushEventsFragment extends Fragment implements View.OnClickListener {

	TextView contentTextView;
	CheckBox debugNotificationsCheckBox;
	/**
	 * Last ID read by showFcmId; sendTestPing sends this cached value rather than looking the ID
	 * up again.
	 */
	String fcmId;
	Context context;

	/**
	 * Static, and null until onCreateView fills it from a string resource, so loading and saving
	 * the setting only work after that.
	 */
	private static String prefKeyPushNotifications;

	private void loadDebugNotificationsSetting() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean debugNotificationsValue = sharedPref.getBoolean(prefKeyPushNotifications, false);

		debugNotificationsCheckBox.setChecked(debugNotificationsValue);

	}

	/**
	 * The write below uses commit, which saves synchronously on the calling thread before
	 * returning.
	 */
	private void saveDebugNotificationsSetting(boolean isChecked) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

		// Store the updated Notification Debug value
		sharedPref.edit().putBoolean(prefKeyPushNotifications, isChecked).commit();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister calls in onStop; unregistering a receiver that was never
		// registered throws IllegalArgumentException, so both sides must stay matched.
		getActivity().registerReceiver(pingReceiver, new IntentFilter("com.tortelor.stwidgets.PING"));
		getActivity().registerReceiver(fcmIdReceiver, new IntentFilter("com.tortelor.stwidgets.FCMID"));
	}

	/**
	 * Reads the registration ID again from GcmHelper instead of using the cached fcmId field.
	 */
	public void copyDiagnosticsToClipboard(View view) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("HomeDash Cloud Messaging Diagnostics", GcmHelper.getRegistrationId(context));
		clipboard.setPrimaryClip(clip);
		Toast.makeText(context, "Cloud Messaging Diagnostics copied to clipboard.", Toast.LENGTH_LONG).show();
	}

	public void resetFcmId(View view) {
		// Initialize the listener that will become called when the instance is registered
		ResultListener callback = new ResultListener() {
			@Override
			public void onResult(Object result) {
				// Allow the user to update the status section
				refreshFcmId();
			}
		};
		// ForceRefreshTask reports back through the callback, which rereads and redisplays the ID.
		new ForceRefreshTask(context, callback).execute(new String[0]);
	}

	private void refreshFcmId(){
		showFcmId(null);
	}

	/**
	 * Uses setText, so it replaces every earlier appended result with the single ID line. The view
	 * argument is unused, which lets refreshFcmId pass null.
	 */
	public void showFcmId(View view){
		fcmId = GcmHelper.getRegistrationId(context);
		contentTextView.setText(Html.fromHtml("<b>FCM ID:</b> "+fcmId));
	}

	public void sendTestPing(View view){
		Retrofit retrofit;
		// Create a rest adapter instance to be used to perform the ping
		retrofit = new Retrofit.Builder()
				.baseUrl(AppSettings.getInstance(context).getPingBaseUrl())
				.addConverterFactory(ScalarsConverterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build();
		PingService pingService = retrofit.create(PingService.class);

		PingBody pingBody = new PingBody(this.fcmId);
		// send ping to the server via web service call
		Timber.tag("HomeDash-ManagePush").log(Log.DEBUG, "Sending the regID: " + this.fcmId);
		Call<String> call = pingService.ping(pingBody);
		call.enqueue(new  Callback<String>() {
			@Override
			public void onResponse(Call<String> call, Response<String> response) {
				// Successful http response
				Timber.tag("HomeDash-ManagePush").log(Log.DEBUG, response.body());
				String line;
				// Any 2xx code counts as success. For example, 204 is shown as a successful post,
				// while 404 takes the error branch and appends the server's error body.
				if (response.code() >= 200 && response.code() < 300) {
					line = "<br /><b>&#10004; Post successful.</b> Watch for response notification.";
					contentTextView.append(Html.fromHtml(line));
					contentTextView.append("\n"+response.body());
				}else{

					line = "<br /><font color='red'><b>&#10007; Post error.</b></font> Code " + response.code();
					contentTextView.append(Html.fromHtml(line));
					// Reading the error body can throw IOException, in which case a fixed message
					// is shown instead.
					try {
						contentTextView.append("\n" + response.errorBody().string());
					} catch (IOException e) {
						e.printStackTrace();
						contentTextView.append("\nError parsing the error response.");
					}
				}
			}
			@Override
			public void onFailure(Call<String> call, Throwable t) {
				// Something went wrong
				Timber.tag("HomeDash-ManagePush").e(t, "Firebase manual PING attempt failed during web service call.");
				contentTextView.append("\nResponse for test message: !!! FAILURE !!!\n");
				// An exception without a message shows its name instead.
				contentTextView.append(t.getMessage() != null ? t.getMessage() : t.toString());
			}
		});
	}

	/**
	 * Handles the PING action: it logs the intent's "value" extra and appends a success line to
	 * the results.
	 */
	private BroadcastReceiver pingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String text = intent.getExtras().getString("value");
			Timber.tag("HomeDash-ManagePush").log(Log.INFO, "Received: "+text);
			contentTextView.append(Html.fromHtml("<br /><font color='#4CAF50'><b>&#10004; SUCCESS!</b></font> Ping response received! Your push events are working as expected."));
		}
	};

	/**
	 * Handles the FCMID action. refreshFcmId then replaces the whole text, including the line
	 * appended just before it.
	 */
	private BroadcastReceiver fcmIdReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			contentTextView.append(Html.fromHtml("<br /><b>New FCM ID!</b> New cloud messaging ID Received."));
			refreshFcmId();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_manage_push_events, container, false);

		// Must be set before loadDebugNotificationsSetting below reads the key.
		prefKeyPushNotifications = getString(R.string.pref_key_pushevent_notifications);

		contentTextView = (TextView) v.findViewById(R.id.txt_content);
		debugNotificationsCheckBox = (CheckBox) v.findViewById(R.id.chk_enable_push_event_debug_notifications);

		Button btnCopyContent = (Button) v.findViewById(R.id.btn_copy_content);
		Button btnSendTestMessage = (Button) v.findViewById(R.id.btn_send_test_message);
		Button btnForceResetId = (Button) v.findViewById(R.id.btn_force_reset_id);
		btnCopyContent.setOnClickListener(this);
		btnSendTestMessage.setOnClickListener(this);
		btnForceResetId.setOnClickListener(this);

		// Set before refreshFcmId and loadDebugNotificationsSetting, which both need a context.
		context = getActivity();

		refreshFcmId();
		loadDebugNotificationsSetting();

		// Attached after the checkbox has been loaded, so applying the stored value does not
		// trigger a save back.
		debugNotificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				saveDebugNotificationsSetting(b);
			}
		});

		return v;
	}

	@Override
	public void onClick(View view) {
		// btn_copy_content copies the diagnostics;
		// btn_force_reset_id requests a new id.
		switch(view.getId()){
			case R.id.btn_copy_content:
				copyDiagnosticsToClipboard(view);
				break;
			// btn_send_test_message posts a ping carrying the cached ID.
			case R.id.btn_send_test_message:
				sendTestPing(view);
				break;
			case R.id.btn_force_reset_id:
				resetFcmId(view);
				break;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		getActivity().unregisterReceiver(pingReceiver);
		getActivity().unregisterReceiver(fcmIdReceiver);
	}
}
