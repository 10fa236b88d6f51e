/*
 * Changes the SmartThings mode in the background and toasts the outcome. params[0] is the mode and
 * params[1] an optional location ID, which is applied with setLocation only when non-empty.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.SmartThingsClient;

public class SetModeTask extends AsyncTask<String, Long, Integer> {

    Context context;

    public SetModeTask(Context context){
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        SmartThingsClient client = new SmartThingsClient(context);

        String location = null;
        // With no second argument, or an empty one, changeMode runs without any setLocation call.
        if(params.length > 1){
            location = params[1];
        }
        if(location != null && !location.isEmpty()) {
            client.setLocation(location);
        }
        return SmartThingsClient.changeMode(params[0]);
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // always report failures; report successes only when enabled in settings
        if(AppSettings.getInstance(context).alwaysShowResult || result < 200 || result >= 300) {
            String status = CommandDispatcher.describeResult(result);
            Toast.makeText(context,"Result: " + status, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress) {
        super.onProgressUpdate(progress);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

}
