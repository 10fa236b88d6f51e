/*
 * Holds a command's name and an argument array; the constructor sets only the name, and toString
 * shows only the name.
 */
package com.tortelor.stwidgets.model;

import androidx.annotation.NonNull;

public class Command {
    public String name;
    public String[] arguments;

    public Command(String name) {
        this.name = name;
    }

    @NonNull
    @Override
    public String toString() {
        return this.name;
    }
}
