package com.tortelor.stwidgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shows a notice as a dialog over whatever is on screen; the activity itself draws nothing and
 * closes with the dialog. The "dialog_id" extra picks the notice: 1 is the OAuth reset notice that
 * receivers/UpdateReceiver posts, which leads to OAuthUpgradeActivity to authorize again.
 */
public class HiddenDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("dialog_id", 0) != 1) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(R.string.oauth_reset_notice)
                .setPositiveButton(R.string.oauth_reset_authorize, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(HiddenDialogActivity.this, OAuthUpgradeActivity.class));
                    }
                })
                .setNegativeButton(R.string.oauth_reset_later, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
