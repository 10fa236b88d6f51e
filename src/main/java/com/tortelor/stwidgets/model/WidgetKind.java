/*
 * Lists three kinds, each carrying a fixed string in its final value field.
 */
package com.tortelor.stwidgets.model;

public enum WidgetKind {
    TASKER_PLUGINS("tasker_plugins"),
    WIDGETS("widgets"),
    GOOGLE_PLACEHOLDER("android.test.purchased");

    WidgetKind(String value) {
        this.value = value;
    }

    public final String value;
}
