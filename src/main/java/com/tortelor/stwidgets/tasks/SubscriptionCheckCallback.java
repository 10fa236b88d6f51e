/*
 * Drives the retry loop for a subscription that came back missing. Each time a subscriptions
 * lookup finishes, it lowers a counter kept in the cache file. While the cached pending flag stays
 * true, it schedules another lookup after a doubling delay. When the checks run out, it shows
 * notification 508.
 */
package com.tortelor.stwidgets.tasks;

import android.os.Handler;
import android.util.Log;

import com.tortelor.stwidgets.Helpers.CacheFileHelper;
import com.tortelor.stwidgets.Helpers.UiHelper;
import com.tortelor.stwidgets.R;
import com.tortelor.stwidgets.model.Subscription;

import timber.log.Timber;

class SubscriptionCheckCallback implements ResultListener {

    final ThingSubscribeTask task;
    final CacheFileHelper cache;
    final Integer maxLoops;
    final Subscription pendingSubscription;

    SubscriptionCheckCallback(ThingSubscribeTask task, CacheFileHelper cache, Integer maxLoops, Subscription pendingSubscription) {
        this.task = task;
        this.cache = cache;
        this.maxLoops = maxLoops;
        this.pendingSubscription = pendingSubscription;
    }

    @Override
    public void onResult(Object obj) {
        // subscription check for failed one
        boolean isLastSubPending = cache.readBoolean("isLastSubscriptionPending");
        if (isLastSubPending) {
            // With the counter seeded at 3, successive checks leave 2, 1 and 0, which gives
            // currentLoop values of 1, 2 and 3.
            Integer loops = cache.readInteger("loopsForSubCheck") - 1;
            Integer currentLoop = maxLoops - loops;
            cache.writeInteger("loopsForSubCheck", loops);
            Timber.tag("ThingSubscribeBW").log(Log.DEBUG, "Previous check for failed subscription complete. Remaining # of checks: " + loops);

            if (loops > 0) {
                RetryCheckRunnable retry = new RetryCheckRunnable(this, this);
                // The delay is 2^currentLoop seconds: 2000 ms, then 4000 ms. The runnable gets
                // this object as its listener, so each lookup re-enters onResult.
                Double delay = (Math.pow(2, currentLoop) * 1000);

                try {
                    // new Handler() binds to the calling thread's Looper and throws if that thread
                    // has none; the catch only logs, which ends the loop.
                    new Handler().postDelayed(retry, delay.intValue());
                } catch (Exception ex) {
                    Timber.tag("ThingSubscribeBW").e(ex, "Error during GetSubscriptionsBW in ThingSubscribeBW callback for failed subscription");
                }
            } else {
                UiHelper.showNotificationWithId(this.task.context, task.context.getString(R.string.subscribe_error_instructions), 508);
            }
        } else {
            // Clear cache value if it wasn't already cleared
            cache.writeInteger("loopsForSubCheck", 0);
        }
    }
}
