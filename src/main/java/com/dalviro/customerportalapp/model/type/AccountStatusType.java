/*
 * Account states the portal reports, matched by Gson to the JSON string's exact name.
 */
package com.dalviro.customerportalapp.model.type;

public enum AccountStatusType {
    ACTIVE, DISCONNECT_NONPAY
}
