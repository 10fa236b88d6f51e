/*
 * Holds one device routine by device id, name and type. Two routines are equal by type and device
 * id alone, and the name is only the text shown for it.
 */
package com.tortelor.stwidgets.model;

import androidx.annotation.Nullable;

public class Routine {
    public String deviceId;
    public String name;
    public String type;

    public Routine(String deviceId, String name, String type) {
        this.deviceId = deviceId;
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || Routine.class != o.getClass()) return false;

        Routine that = (Routine) o;

        // Types match when both are null, or when both are set and hold the same characters.
        if ((that.type != null || this.type != null) &&
                (that.type == null ||
                        this.type == null ||
                        !this.type.contentEquals(that.type))) return false;

        // Unlike the type, a null device id matches nothing, so two distinct routine objects
        // without device ids are never equal.
        if (that.deviceId == null ||
                this.deviceId == null ||
                !this.deviceId.contentEquals(that.deviceId)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Only the fields that equals compares go into the hash, so equal routines hash alike.
        int result = type != null ? type.hashCode() : 0;
        result += deviceId != null ? deviceId.hashCode() : 0;

        return result;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
