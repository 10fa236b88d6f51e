/*
 * Holds the pairing code that the pairing endpoint returns as JSON.
 */
package com.tortelor.stwidgets.tv.Models;

public class Pairing {
    public String code;
}
