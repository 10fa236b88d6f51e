package com.tortelor.stwidgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.tv.TVMainActivity;

/**
 * The launcher's entry: opens the app's first screen and closes itself; in TV mode (the
 * launch_as_tv setting, or a TV device) that is the TV home.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean tv = AppSettings.getInstance(this).isTelevisionMode() || SharpTools.isTelevisionMode();
        startActivity(new Intent(this, tv ? TVMainActivity.class : MainActivity.class));
        finish();
    }
}
