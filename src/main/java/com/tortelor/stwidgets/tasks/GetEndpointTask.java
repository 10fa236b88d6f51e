/*
 * Runs the SmartThings endpoint lookup on a background thread, then notifies the listener on the
 * UI thread. The task ignores its parameters and always reports true, whatever fetchEndpoints did,
 * so the callback only signals that the lookup has finished.
 */
package com.tortelor.stwidgets.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.tortelor.stwidgets.SmartThingsClient;

import timber.log.Timber;

public class GetEndpointTask extends AsyncTask<String, Long, Boolean> {
    // variables
    Context context = null;
    /**
     * Held as a raw ResultListener; it receives the Boolean true.
     */
    public ResultListener listener = null;
    private static String logTag = "GetEndpointBW";

    public GetEndpointTask(Context serviceContext, ResultListener listener) {
        this.context = serviceContext;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        SmartThingsClient client = new SmartThingsClient(context);

        // lookup endpoint
        Timber.tag(logTag).d("Getting endpoint...");
        client.fetchEndpoints();

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // delegate
        if (listener != null) {
            // Exceptions thrown by the listener are caught and logged, so they don't escape
            // onPostExecute.
            try {
                listener.onResult(result);
            } catch (Exception e) {
                Timber.tag(logTag).e("Could not execute delegate in ConvertCodeToTokenBW");
            }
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
