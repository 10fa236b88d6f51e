/*
 * Reloads the list of things on a timer and mirrors it, sorted, into a Leanback rows adapter.
 * startRefresh schedules a runnable on a Handler. The runnable starts a GetThingsTask with
 * dataCallback as its listener and then reschedules itself every refreshIntervalMs. stopRefresh
 * removes the pending runnable. When the task delivers a result, dataCallback swaps in the new
 * list and updateRows sorts it and patches the adapter in place. The comparator and the interval
 * are read once from AppSettings in the constructor, so a later change to those settings takes
 * effect only in a new instance.
 */
package com.tortelor.stwidgets.tv;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.leanback.widget.ArrayObjectAdapter;

import com.tortelor.stwidgets.Helpers.AppSettings;
import com.tortelor.stwidgets.model.Thing;
import com.tortelor.stwidgets.tasks.GetThingsTask;
import com.tortelor.stwidgets.tasks.ResultListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class TVRefresher {
    private Comparator comparator;
    private ArrayObjectAdapter rowsAdapter;
    private List<Thing> things;
    private int refreshIntervalMs;
    private Context context;

    public TVRefresher(Context context, List<Thing> things, ArrayObjectAdapter rowsAdapter) {
        this.context = context;
        this.things = things;
        this.rowsAdapter = rowsAdapter;
        this.comparator = AppSettings.getInstance(context).getComparator();
        this.refreshIntervalMs = AppSettings.getInstance(context).getRefreshInterval();
    }

    public ResultListener dataCallback = new ResultListener() {
        public void onResult(Object responseObj) {
            // The result is cast unchecked to a list of things, and that list replaces the one
            // given to the constructor.
            TVRefresher.this.things = (List<Thing>) responseObj;
            updateRows();
        }
    };

    public void startRefresh() {
        handler.postDelayed(refreshTask, 500);
    }

    public void stopRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    /**
     * The no-argument constructor binds this Handler to the Looper of the thread that builds the
     * object, so the refresh runnable runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        public void run() {
            try {
                GetThingsTask work = new GetThingsTask(context, dataCallback);
                work.execute();
            } catch (Exception e) {
                Timber.tag("TVRefreshUtils").log(Log.ERROR, "Error getting context and running GetThingsBW");
            }
            // Rescheduling sits outside the try block, so a failed task start still keeps the loop
            // running until stopRefresh is called.
            handler.postDelayed(this, refreshIntervalMs);
        }
    };

    public void updateRows() {
        // Sort the things first.
        Collections.sort(things, comparator);

        // Update existing
        int numExisting = Math.min(this.rowsAdapter.size(), things.size());
        // Example: with 5 rows and 3 things, rows 0 to 2 are replaced here, then the else branch
        // removes 2 rows starting at index 3.
        for (int i = 0; i < numExisting; i++) {
            this.rowsAdapter.replace(i, things.get(i));
        }

        // Add or remove items as necessary
        if (things.size() > this.rowsAdapter.size()) {
            // Append the extra things to the adapter
            for (int i = this.rowsAdapter.size(); i < things.size(); i++) {
                this.rowsAdapter.add(things.get(i));
            }
        } else if (things.size() < this.rowsAdapter.size()) {
            // Remove the surplus rows
            this.rowsAdapter.removeItems(things.size(), this.rowsAdapter.size() - things.size());
        }
    }
}
