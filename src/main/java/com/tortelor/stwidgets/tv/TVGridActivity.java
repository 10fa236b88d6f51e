/*
 * TV activity that applies the Leanback theme and inflates the layout holding the grid of all
 * things.
 */
package com.tortelor.stwidgets.tv;

import android.app.Activity;
import android.os.Bundle;

import com.tortelor.stwidgets.R;

public class TVGridActivity extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setTheme( R.style.Theme_Leanback );
        setContentView( R.layout.tv_things_grid );
    }
}
