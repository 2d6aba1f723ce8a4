/*
 * Flags of the logged-in account, filled by Gson from the login answer's currentAccount object; a
 * key absent from the answer leaves its flag false.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class AccountDetail {
    private boolean eft;
    private boolean prepay;
    private boolean externalPrepay;

    public boolean isEft() {
        return eft;
    }

    public boolean isPrepay() {
        return prepay;
    }

    public boolean isExternalPrepay() {
        return externalPrepay;
    }
}
