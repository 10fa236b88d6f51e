/*
 * Quick-settings tile slot whose class name gives it tile id 2.
 */
package com.tortelor.stwidgets.quicksettings;

public class Tile2 extends BaseTileService {
}
