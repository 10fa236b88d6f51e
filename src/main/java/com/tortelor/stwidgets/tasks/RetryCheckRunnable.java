/*
 * When run, starts a new GetSubscriptionsTask for the owning callback's pending subscription,
 * using its task's context and location, and reports to the given listener.
 */
package com.tortelor.stwidgets.tasks;

class RetryCheckRunnable implements Runnable {
    final ResultListener listener;
    final SubscriptionCheckCallback owner;

    RetryCheckRunnable(SubscriptionCheckCallback owner, ResultListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        GetSubscriptionsTask getSubsBW = new GetSubscriptionsTask(this.owner.task.context, this.listener, this.owner.pendingSubscription, this.owner.task.location);
        getSubsBW.execute();
    }
};
