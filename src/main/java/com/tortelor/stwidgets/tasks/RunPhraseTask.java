/*
 * Runs a SmartThings routine in the background and shows a toast with the outcome. params[0] is
 * the routine tag and params[1] an optional location. When the location is missing, a stored
 * routine's type field can supply it. CommandDispatcher.describeResult turns the integer result
 * into the toast text.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.Helpers.EntryRepository;
import com.tortelor.stwidgets.Helpers.ThingsHelper;
import com.tortelor.stwidgets.SmartThingsClient;
import com.tortelor.stwidgets.model.Routine;

public class RunPhraseTask extends AsyncTask<String, Long, Integer> {

    Context context;

    public RunPhraseTask(Context context){
        this.context = context;
    }

    @Override
    protected Integer doInBackground(String... params) {
        SmartThingsClient client = new SmartThingsClient(context);

        // if location is set, use it for the change. Otherwise, look it up from the phrase
        String phraseTag = params[0];

        String location = null;
        // With a single argument, location stays null, which triggers the lookup below.
        if(params.length > 1){
            location = params[1];
        }

        if(location != null && !location.isEmpty()) {
            client.setLocation(location);
        } else {
            // find a phrase
            if(new EntryRepository(context).loadEntries().size() > 1 && phraseTag != null && !phraseTag.isEmpty()) {
                ThingsHelper db = new ThingsHelper(context);
                Routine phrase = db.findPhraseById(phraseTag);
                if(phrase != null && phrase.type != null && !phrase.type.contentEquals("")) {
                    client.setLocation(phrase.type);
                }
            }
        }
        return SmartThingsClient.executePhrase(phraseTag);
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
