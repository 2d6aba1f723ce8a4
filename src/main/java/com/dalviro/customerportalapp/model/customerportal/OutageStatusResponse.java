/*
 * Holds the outage-status answer's status enum, set by Gson from its name, or null when absent.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.OutageStatus;

public class OutageStatusResponse {
    private OutageStatus status;

    public OutageStatus getStatus() {
        return status;
    }
}
