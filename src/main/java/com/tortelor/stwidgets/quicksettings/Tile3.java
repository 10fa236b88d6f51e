/*
 * Quick-settings tile slot whose class name gives it tile id 3.
 */
package com.tortelor.stwidgets.quicksettings;

public class Tile3 extends BaseTileService {
}
