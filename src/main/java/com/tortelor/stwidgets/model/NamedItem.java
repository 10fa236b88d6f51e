/*
 * A sortable wrapper around a single name; ordering and toString use only that name.
 */
package com.tortelor.stwidgets.model;

import androidx.annotation.NonNull;

public class NamedItem implements Comparable<NamedItem> {
    public String name;

    /**
     * Only name is stored; the second and third arguments are dropped.
     */
    public NamedItem(String name, String ignored, String[] arguments) {
        this.name = name;
    }

    @Override
    public int compareTo(@NonNull NamedItem o) {
        // Natural String order, case-sensitive: "Zeta" sorts before "alpha".
        return this.name.compareTo(o.name);
    }

    @NonNull
    @Override
    public String toString() {
        return this.name;
    }
}
