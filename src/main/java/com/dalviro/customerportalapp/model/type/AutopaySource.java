/*
 * Autopay sources; ManageAutopayActivity shows the chosen constant's name unchanged.
 */
package com.dalviro.customerportalapp.model.type;

public enum AutopaySource {
    NONE, BANK_ACCOUNT, CARD
}
