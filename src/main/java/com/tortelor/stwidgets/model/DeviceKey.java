/*
 * Identifies a device by network id, name and type. Equality requires all three strings to be
 * non-null and equal. The hash adds the three string hashes, so equal keys always hash alike.
 */
package com.tortelor.stwidgets.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class DeviceKey {
    public String networkId;
    public String name;
    public String type;

    /**
     * Treats a null network id and an empty one the same way; either makes this false.
     */
    public boolean hasNetworkId() {
        return networkId != null && !networkId.isEmpty();
    }

    public DeviceKey(String networkId, String name, String type) {
        this.networkId = networkId;
        this.name = name;
        this.type = type;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || DeviceKey.class != o.getClass()) return false;

        DeviceKey that = (DeviceKey) o;

        // A null field on either side makes the keys unequal, even when both sides are null,
        // unless o is this very object, which returned true above. So two keys built from
        // identical nulls do not match.
        if (that.networkId == null ||
                this.networkId == null ||
                !this.networkId.contentEquals(that.networkId)) return false;

        if (that.name == null ||
                this.name == null ||
                !this.name.contentEquals(that.name)) return false;

        if (that.type == null ||
                this.type == null ||
                !this.type.contentEquals(that.type)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // The hash is the sum of the three string hashes, with 0 for a null field; equal keys have
        // equal non-null fields, so they always get the same sum.
        int result = networkId != null ? networkId.hashCode() : 0;
        result += name != null ? name.hashCode() : 0;
        result += type != null ? type.hashCode() : 0;

        return result;
    }

    @NonNull
    @Override
    public String toString() {
        return this.name;
    }
}
