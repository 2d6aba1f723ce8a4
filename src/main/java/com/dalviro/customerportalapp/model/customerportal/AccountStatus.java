/*
 * Account standing from the home state's nested accountStatus object, filled by Gson. Dates stay
 * as the portal's display strings. reconnectionFee is a boxed Double, so an absent fee stays null
 * and can be told apart from zero, while the primitive amounts default to 0.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.AccountStatusType;

public class AccountStatus {
    private boolean specialPaymentAgreement;
    private String dueDate;
    private String disconnectDate;
    private double reconnectionAmount;
    private Double reconnectionFee;
    /**
     * Gson matches the enum by exact name; a string outside the listed constants leaves null.
     */
    private AccountStatusType accountStatus;
    private double prepayBalance;
    private double minPrepayBalance;

    public boolean isSpecialPaymentAgreement() {
        return specialPaymentAgreement;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getDisconnectDate() {
        return disconnectDate;
    }

    public double getReconnectionAmount() {
        return reconnectionAmount;
    }

    public Double getReconnectionFee() {
        return reconnectionFee;
    }

    public AccountStatusType getAccountStatus() {
        return accountStatus;
    }

    public double getPrepayBalance() {
        return prepayBalance;
    }

    public double getMinPrepayBalance() {
        return minPrepayBalance;
    }
}
