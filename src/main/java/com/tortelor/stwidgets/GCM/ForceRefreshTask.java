package com.tortelor.stwidgets.GCM;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import c.c.a.b.h.d_2;
import c.c.a.b.h.e_2;
import c.c.a.b.h.h_2;

import com.tortelor.stwidgets.tasks.ResultListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

/**
 * An asyncTask that forces a refresh of the FCM ID,
 * so that a new token is always requested.
 */
public class ForceRefreshTask extends AsyncTask<String, Long, String> {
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
            k.a.a_2.f("SmartThings Helper").a("Requesting a force refresh of the FCM ID");

            // deleteInstanceId is a blocking call that may throw IOException, which is why it runs
            // in doInBackground.
            FirebaseInstanceId.getInstance().deleteInstanceId();
            h_2<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
            // These listeners only log. The method returns before a new id arrives, so the result
            // reflects only the delete step.
            task.e(new e_2<InstanceIdResult>() {
                @Override
                public void d(InstanceIdResult instanceIdResult) {
                    k.a.a_2.f("SmartThings Helper").h("Successfully completely a force refresh of the FCM ID");
                }
            });
            task.c(new d_2() {
                @Override
                public void c(Exception e) {
                    k.a.a_2.f("SmartThings Helper").d(e, "Failed to complete a force refresh of the FCM ID");
                }
            });
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        // The result is empty on success and starts with "Error :" on failure.
        return msg;
    }

    @Override
    protected void onPostExecute(String msg) {
        super.onPostExecute(msg);
        String toastMsg = msg;
        // Success is detected by the absence of the "Error :" prefix, so this must match the text
        // built in doInBackground.
        if(!msg.contains("Error :")) {
            toastMsg = "GCM forced refresh complete.";
        }
        // show toast
        Toast.makeText(context,toastMsg,Toast.LENGTH_LONG).show();
        // The delegate gets the raw result, which is empty on success. Its exceptions are logged
        // and not passed on.
        if(delegate != null)
            try {
                delegate.onResult(msg);
            } catch(Exception e){
                k.a.a_2.f("SmartThings Helper").b("Could not execute delegate in GcmForceRefreshBW");
            }
    }
}
