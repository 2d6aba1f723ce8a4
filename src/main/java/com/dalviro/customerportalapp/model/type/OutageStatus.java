/*
 * Outage states, read by name from the outage-status answer.
 */
package com.dalviro.customerportalapp.model.type;

public enum OutageStatus {
    HAS_OUTAGE, NO_OUTAGE, GENERAL_ERROR
}
