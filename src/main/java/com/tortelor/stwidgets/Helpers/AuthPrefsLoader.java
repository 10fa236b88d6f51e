/*
 * Reads the "access_token" and "expires_in" strings from the application context's private "PREFS"
 * shared preferences each time an instance is constructed.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;

import com.tortelor.stwidgets.SharpTools;

public class AuthPrefsLoader {

    public AuthPrefsLoader () {
        this.loadTokens();
    }

    public void loadTokens (){
        SharpTools.getAppContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("access_token", "");
        SharpTools.getAppContext().getSharedPreferences("PREFS", Context.MODE_PRIVATE).getString("expires_in", "");
    }

}
