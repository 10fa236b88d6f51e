/*
 * Pairs a numeric code with a message; the -1 default is always replaced by the constructor's
 * code.
 */
package com.tortelor.stwidgets.model;

public class ErrorInfo {
    public int code = -1;
    public String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
