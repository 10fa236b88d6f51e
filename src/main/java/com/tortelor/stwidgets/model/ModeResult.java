package com.tortelor.stwidgets.model;

import java.util.List;

/**
 * The current mode and the available modes of one location.
 */
public class ModeResult {
    public String mode;
    public List<String> modes;
    public String networkId;

    public ModeResult(String currentMode, List<String> modes, String networkId) {
        this.mode = currentMode;
        this.modes = modes;
        this.networkId = networkId;
    }
}
