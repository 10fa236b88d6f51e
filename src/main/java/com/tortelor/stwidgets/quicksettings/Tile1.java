/*
 * Quick-settings tile slot whose class name gives it tile id 1.
 */
package com.tortelor.stwidgets.quicksettings;

public class Tile1 extends BaseTileService {
}
