/*
 * Single-method callback; tasks hold it raw and call onResult when they finish.
 */
package com.tortelor.stwidgets.tasks;

public interface ResultListener<T> {
    void onResult(T result);
}
