package com.tortelor.stwidgets;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Started for result (request code 2) from the icon menu of ThingShortcutActivity, which does not
 * read the result. It has no screen of its own, so it closes at once without a result.
 */
public class IconCreatorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
