/*
 * Deletes the Firebase instance ID on a background thread, then asks for a new one. The result is
 * reported in a toast and to an optional ResultListener. doInBackground returns an empty string,
 * or "Error :" plus the message when deleteInstanceId throws an IOException. onPostExecute turns
 * that string into the toast text. The new ID arrives later through the Task listeners, which only
 * log.
 */
package com.tortelor.stwidgets.GCM;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.tortelor.stwidgets.tasks.ResultListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

import timber.log.Timber;

/**
 * An asyncTask that forces a refresh of the FCM ID,
 * so that a new token is always requested.
 */
public class ForceRefreshTask extends AsyncTask<String, Long, String> {
    /**
     * Needed by onPostExecute to show the toast.
     */
    Context context;
    public ResultListener delegate = null;

    public ForceRefreshTask(Context context, ResultListener delegate){
        this.context = context;
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(String... arg0) {
        String msg = "";
        try {
            Timber.tag("SmartThings Helper").d("Requesting a force refresh of the FCM ID");

            // Deleting first means the getInstanceId call below cannot hand back the cached ID.
            FirebaseInstanceId.getInstance().deleteInstanceId();
            // getInstanceId is asynchronous, so doInBackground usually returns before either
            // listener runs.
            Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
            task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    Timber.tag("SmartThings Helper").i("Successfully completely a force refresh of the FCM ID");
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.tag("SmartThings Helper").e(e, "Failed to complete a force refresh of the FCM ID");
                }
            });
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        return msg;
    }

    @Override
    protected void onPostExecute(String msg) {
        super.onPostExecute(msg);
        String toastMsg = msg;
        // Success leaves msg empty, so the fixed text is shown; an IOException with message
        // "timeout" shows "Error :timeout" instead.
        if(!msg.contains("Error :")) {
            toastMsg = "GCM forced refresh complete.";
        }
        // show toast
        Toast.makeText(context,toastMsg,Toast.LENGTH_LONG).show();
        if(delegate != null)
            try {
                // The delegate gets msg unchanged (an empty string on success); anything it throws
                // is logged rather than propagated on the UI thread.
                delegate.onResult(msg);
            } catch(Exception e){
                Timber.tag("SmartThings Helper").e("Could not execute delegate in GcmForceRefreshBW");
            }
    }
}
