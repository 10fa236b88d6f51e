/*
 * TV home activity that applies the Leanback theme and inflates the main browse layout.
 */
package com.tortelor.stwidgets.tv;

import android.app.Activity;
import android.os.Bundle;

import com.tortelor.stwidgets.R;

public class TVMainActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setTheme( R.style.Theme_Leanback );
        setContentView( R.layout.tv_main );
    }
}
