package com.tortelor.stwidgets.model;

import androidx.annotation.NonNull;

/**
 * One current state of a thing: attribute name, value, unit ("" when none) and the time of the
 * reading in unix seconds.
 */
public class ThingAttribute {
    public String name;
    public String value;
    public String unit;
    public int unixTime;

    public ThingAttribute(String name, String value, String unit, int unixTime) {
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.unixTime = unixTime;
    }

    @NonNull
    @Override
    public String toString() {
        return this.name + "=" + this.value;
    }
}
