/*
 * Stand-in for the device's EMDK version manager (com.symbol.emdk), which no package registry
 * serves. Only the members this project calls.
 */
package com.symbol.emdk;

public class VersionManager {
    public enum VERSION_TYPE {
        MX,
    }

    VersionManager() {
    }

    public String getVersion(VERSION_TYPE type) {
        return type + " stand-in";
    }
}
