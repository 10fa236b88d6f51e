/*
 * Parses the timestamp string into a Long and keeps a label and value; the third argument is
 * dropped, and a non-numeric timestamp throws NumberFormatException.
 */
package com.tortelor.stwidgets.model;

public class TimedEntry {
    public String value;
    public String label;
    public Long timestamp;

    public TimedEntry(String timestamp_str, String label, String ignored, String value) {
        timestamp = Long.parseLong(timestamp_str);
        this.label = label;
        this.value = value;
    }
}
