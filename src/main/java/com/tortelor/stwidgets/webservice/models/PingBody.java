/*
 * Carries a single id string, set through the constructor.
 */
package com.tortelor.stwidgets.webservice.models;

public class PingBody {
    public String id;

    public PingBody(String id) {
        this.id = id;
    }
}
