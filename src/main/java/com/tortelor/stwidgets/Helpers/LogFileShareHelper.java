/*
 * Shares the current log file from the app's logs directory. If the file exists and is readable, a
 * content URI is built from the LogFileProvider authority, "/external/" and the file name, and
 * handed to UiHelper as a feedback attachment. Otherwise an alert explains that no logs are
 * available.
 */
package com.tortelor.stwidgets.Helpers;

import android.content.Context;
import android.net.Uri;

import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.SharpTools;
import com.tortelor.stwidgets.logging.LogSettings;

import java.io.File;

public class LogFileShareHelper {
    Context context;

    public LogFileShareHelper ( Context context ) {
        this.context = context;
    }

    public void shareLogs () {
        File f = LogSettings.getLogFile(new File(SharpTools.getLogsDir()));
        if ( f.exists() && f.canRead() ) {
            Uri uri = Uri.parse("content://" + LogFileProvider.getAuthority(context) + "/external/"+f.getName());
            UiHelper.sendFeedbackWithAttachment( context, context.getString(R.string.appname_logs), uri);
        } else {
            UiHelper.showAlert(context, "No log files available.\n\nMake sure you have granted file system permission to SharpTools so logging can be enabled.");
        }
    }
}
