/*
 * Shows a screen where the user can ask Android to stop applying battery optimizations to this
 * app. On API 23 and newer the button starts the exemption request through TaskerBatteryHelper
 * with request code 0x10. onActivityResult checks that same code and asks the helper whether
 * optimizations are now ignored. If they are, it cancels the helper's notification and closes; if
 * not, it shows a toast and stays open for another try. On older versions the button is disabled
 * and the text explains why.
 */
package com.tortelor.stwidgets.Tasker;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortelor.stwidgets.R;

import timber.log.Timber;

public class BatteryOptimizationActivity extends AppCompatActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0x10 is the request code the button's click listener passes in onCreate, so only results
        // from that request are handled here; any other code goes straight to the superclass.
        if (requestCode == 0x10) {
            Timber.tag("BatteryOptimization").d("Received a response from the request for battery optimization.");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android 6+ (Marshmallow+) only code.
                // resultCode is not consulted; the outcome is read back from the current exemption
                // state, so the screen only closes once the setting has really changed.
                if (TaskerBatteryHelper.isBatteryOptimizationIgnored(this)) {
                    // optimizations are now ignored, so this screen is done
                    Timber.tag("BatteryOptimization").d("Battery optimizations are now being ignored. Finishing task.");
                    TaskerBatteryHelper.cancelBatteryOptimizationNotification(this);
                    this.finish();
                    // otherwise, notify the user and allow them to try again or exit.
                } else {
                    Toast.makeText(this, "Battery optimizations are still applied. Start Optimization again or press back to exit", Toast.LENGTH_LONG).show();
                }
            }
        }

        // The superclass call runs for every request code, including 0x10, after the handling
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a final local so the anonymous click listener can hand the activity to the
        // helper as the caller that receives the 0x10 result.
        final Activity activity = this;
        setContentView(R.layout.activity_battery_optimization);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView textView = (TextView) findViewById(R.id.textView);
        final Button button = (Button) findViewById(R.id.button);

        int API_Level = Build.VERSION.SDK_INT;

        // set up the button if API 23+ otherwise disabled the button to make sure it isn't pressed.
        if (API_Level >= Build.VERSION_CODES.M) { // android 6+ (Marshmallow+) only code.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskerBatteryHelper.requestBatteryExemptionForResult(activity, 0x10);
                }
            });
        } else {
            // Example: on a device at API 22 the text ends with "using API 22".
            textView.setText(String.format("Battery optimization only applies to Android 6.x (API 23) and newer. This screen has been disabled since your device is using API %d", API_Level));
            button.setEnabled(false);
        }

    }

}
