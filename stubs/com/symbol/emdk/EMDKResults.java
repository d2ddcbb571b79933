/*
 * Stand-in for the device's EMDK results (com.symbol.emdk), which no package registry serves.
 * Only the members this project calls.
 */
package com.symbol.emdk;

public class EMDKResults {
    public enum STATUS_CODE {
        SUCCESS,
        FAILURE,
        CHECK_XML,
    }

    public STATUS_CODE statusCode;
    private final String statusString;

    EMDKResults(STATUS_CODE statusCode, String statusString) {
        this.statusCode = statusCode;
        this.statusString = statusString;
    }

    /** With CHECK_XML, the result document of the profile. */
    public String getStatusString() {
        return statusString;
    }
}
