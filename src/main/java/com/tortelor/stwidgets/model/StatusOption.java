package com.tortelor.stwidgets.model;

import androidx.annotation.NonNull;

/**
 * One alarm-system status choice: the status value sent to the hub and the label shown for it.
 */
public class StatusOption {
    public String status;
    public String label;

    public StatusOption(String status, String label) {
        this.status = status;
        this.label = label;
    }

    @NonNull
    @Override
    public String toString() {
        return this.label;
    }
}
