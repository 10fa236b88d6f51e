package com.tortelor.stwidgets.Settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.LogFileProvider;
import com.tortelor.stwidgets.Helpers.ThemeApplier;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.ViewLogsActivity;
import com.tortelor.stwidgets.tasks.RefreshAccountTask;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.List;

import timber.log.Timber;

/**
 * SettingsActivity
 * This activity hosts the fragment hierarchy for setting menu navigation.
 * MainMenuFragment handles all preference selection in the primary menu.
 */
public class SettingsActivity extends AppCompatActivity {
	/**
	 * Once set to true, the flag is written in onSaveInstanceState and read back in onCreate, so
	 * it survives the recreate() that a theme change triggers.
	 */
	private boolean settingsChanged = false;
	private MainMenuFragment mPrefMenuFragment;
	private ProgressBar pdBar;

	// Allow vector drawables to be loaded from resources
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated for this activity
        return true;
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Update the settings theme if necessary
		AppSettings appSettings = AppSettings.getInstance(this);
		// The theme is applied before super.onCreate and setContentView so the layout inflates
		// with the chosen theme; applied later, the views would keep the manifest theme.
		ThemeApplier themer = new ThemeApplier(this);
		themer.setThemeAndApply(appSettings.getTheme());
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_activity);
		ActionBar actionBar = getSupportActionBar();

		// Show the Up button in the action bar.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// Reference the intent used to launch this Activity.
		Intent intent = getIntent();
		String navigation = intent.getAction();

		// A null action is a normal launch into the main menu, and the quick settings tile action
		// opens tile settings directly. Any other action adds no fragment at all.
		if (navigation == null) {
			// Tell the view to launch our main menu fragment
			// Create our preference menu fragment
			if(getSupportFragmentManager().findFragmentById(R.id.container) == null){
				mPrefMenuFragment = new MainMenuFragment();
				FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();

				// Display this in place of the container
				transaction.add(R.id.container, mPrefMenuFragment, "main_menu");

				// Submit the transaction to begin display
				transaction.commit();
			} else {
				mPrefMenuFragment = (MainMenuFragment) getSupportFragmentManager().findFragmentByTag("main_menu");
			}
		}else if (navigation.contentEquals("com.tortelor.stwidgets.quicksettingstile")
				&& getSupportFragmentManager().findFragmentById(R.id.container) == null){
			// Create a new tile settings fragment
			TileSettingsFragment tileSettingsFragment = new TileSettingsFragment();
			FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();

			// Display this in place of the container
			transaction.add(R.id.container, tileSettingsFragment);

			// Submit the transaction to begin display
			transaction.commit();

		}
		pdBar = (ProgressBar) findViewById(R.id.progressBarHoriz);

		Uri data = intent.getData();
		// A code in the launch Uri is only reported here. Authorization runs from onResume, which
		// reads AppSettings.authCode.
		if (data != null) {
			String code = data.getQueryParameter("code");
			if (code != null && !code.isEmpty()) {
				Timber.tag("STWidgets").e("Received an intent with a code in SettingsActivity. This was moved to a persistent variable and shouldn't be invoked here.");
			}
		}

		// This goes through setSettingsChanged rather than the field, so result code 15 is set
		// again on the recreated instance.
		if (savedInstanceState != null) {
			setSettingsChanged(savedInstanceState.getBoolean("isSettingsChanged", false));
		}
	}

	/**
	 * An empty code does nothing. While the task runs, the progress bar is visible and auth_things
	 * is disabled with "Authorizing..."; the callback hides the bar, enables the preference again
	 * and shows the size of the List result, e.g. 4 gives "4 things authorized".
	 */
	private void authorize(String authCode) {
		ResultListener callback = new ResultListener() {
			@Override
			public void onResult(Object result) {
				Timber.tag("Settings").d("Async task completed. Removing progress bars and enabling button.");
				pdBar.setVisibility(View.GONE);
				if (mPrefMenuFragment != null) {
					mPrefMenuFragment.setAuthThingsEnabled(true);
					mPrefMenuFragment.setAuthThingsSummary(((List) result).size() + " things authorized. Tap to authorize more.");
				}
			}
		};

		if (!authCode.contentEquals("")){
			// Disable the summary label and initiate the async task
			new RefreshAccountTask(this.getApplicationContext(), callback).execute(new String[]{authCode});
			pdBar.setVisibility(View.VISIBLE);
			if (mPrefMenuFragment != null){
				mPrefMenuFragment.setAuthThingsEnabled(false);
				mPrefMenuFragment.setAuthThingsSummary("Authorizing...");
			}

		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		navigateUp();
		return super.onSupportNavigateUp();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();
		Context context;
		Intent intent;
		switch (id){
			case android.R.id.home:
				navigateUp();
				return true;
			case R.id.send_feedback:
				UiHelper.sendFeedback(this);
				return true;
			case R.id.send_things:
				// Get the things Uri and send it as an attachment
				Uri filePath = Uri.parse("content://"+ LogFileProvider.getAuthority(this) +"/files/things.json");
				UiHelper.sendFeedbackWithAttachment(this, getString(R.string.feedback_email_subject_things), filePath);
				return true;
			case R.id.view_logs:
				// Open the LogViewer activity to inspect the log of this session
				context = this;
				intent = new Intent(context, ViewLogsActivity.class);
				startActivity(intent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Passing false never clears a result that was already set, so once result 15 is set it stays
	 * for the life of this activity.
	 */
	public void setSettingsChanged(boolean value){
		this.settingsChanged = value;
		if (settingsChanged){
			// Let the parent activity know there are updates to things
			setResult(15);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// See if we know the identity of the fragment requesting permission
		if (requestCode == 10){
			// This is a permissions request from the support fragment
			// Get a reference to the support fragment
			FragmentManager fm = getSupportFragmentManager();
			PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) fm.findFragmentById(R.id.container);
			if (fragment.getClass() == SupportFragment.class){
				((SupportFragment)fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// The result was returned to an activity that started a subfragment
		// We need to find out what fragment was displayed
		// This bridges communications between a child fragment and this activity

		// Identify the childFragment with the R.id.container view id.
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
		// Only the fragment currently in the container receives the result. For example, request
		// code 16 from the menu's battery prompt reaches MainMenuFragment only while it is still
		// displayed.
		if (f != null) {
			// Found a valid fragment. Let it handle the result.
			f.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Each call goes back one level: it pops one back stack entry if there is any, and otherwise
	 * leaves for the parent activity.
	 */
	private void navigateUp(){
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			Timber.tag("Settings").log(Log.DEBUG, "Backstack Count: " + fm.getBackStackEntryCount());

			// There's at least one fragment on the Backstack.
			// Just get the previous fragment from the backstack
			fm.popBackStack();
		} else {
			// There are no sub-fragments in the backstack!
			// This means we are at the root of the tree.
			// Call NavUtils to return to the parent activity.
			NavUtils.navigateUpFromSameTask(this);
		}
		Timber.tag("Settings").log(Log.DEBUG, "Going UP!");
	}

	// Consume a pending OAuth code stored in the app settings
	@Override
	protected void onResume() {
		super.onResume();
		// The code is cleared before authorizing so each one is consumed once, and a later resume
		// cannot start a second task with the same code.
		String oldAuthCode = AppSettings.getInstance(this).authCode;
		AppSettings.getInstance(this).authCode = "";
		if (!oldAuthCode.contentEquals("")){
			Timber.tag("Settings").i("Received OAuth code in SettingsActivity. Attempting to parse.");
			authorize(oldAuthCode);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Save the states first
		outState.putBoolean("isSettingsChanged", settingsChanged);
		super.onSaveInstanceState(outState);
	}
}
