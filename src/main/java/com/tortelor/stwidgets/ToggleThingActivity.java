/*
 * Runs the widget command carried in its launching intent's extras through CommandDispatcher, then
 * moves its task to the back and finishes at once, so no screen is left on top.
 */
package com.tortelor.stwidgets;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tortelor.stwidgets.model.WidgetKind;
import com.tortelor.stwidgets.tasks.CommandDispatcher;

import timber.log.Timber;

public class ToggleThingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.tag("ToggleThingActivity").d("onCreate");

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        CommandDispatcher.runFromBundle(this, WidgetKind.WIDGETS, bundle);

        moveTaskToBack(true);

        finish();
    }
}
