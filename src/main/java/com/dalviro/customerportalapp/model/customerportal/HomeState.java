/*
 * The dashboard's data from the home-state answer, mapped by Gson field by field: amounts as
 * doubles, dates and the statement file as display strings, and the account status as its own
 * nested object. Keys missing from the answer leave zero, false or null, so getAccountStatus can
 * return null, while getBudgetType wraps its null as an empty Optional.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.BudgetType;

import java.util.Optional;

public class HomeState {
    private double accountAmountDue;
    private double processingPaymentTotal;
    private int scheduledPaymentCount;
    private double scheduledPaymentTotal;
    private String scheduledPaymentDate;
    private String dueDate;
    private boolean inWork;
    /**
     * The statement's file name; the dashboard passes it to StatementDetailActivity as the
     * "statementFile" intent extra.
     */
    private String statementFile;
    private double statementBalance;
    private double depositBalance;
    private boolean showPastDue;
    private double pastDue;
    private AccountStatus accountStatus;
    private BudgetType budgetType;

    public double getAccountAmountDue() {
        return accountAmountDue;
    }

    public double getProcessingPaymentTotal() {
        return processingPaymentTotal;
    }

    public int getScheduledPaymentCount() {
        return scheduledPaymentCount;
    }

    public double getScheduledPaymentTotal() {
        return scheduledPaymentTotal;
    }

    public String getScheduledPaymentDate() {
        return scheduledPaymentDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public boolean isInWork() {
        return inWork;
    }

    public String getStatementFile() {
        return statementFile;
    }

    public double getStatementBalance() {
        return statementBalance;
    }

    public double getDepositBalance() {
        return depositBalance;
    }

    public boolean isShowPastDue() {
        return showPastDue;
    }

    public double getPastDue() {
        return pastDue;
    }

    public AccountStatus getAccountStatus() {
        return accountStatus;
    }

    /** Empty when the home state has no budget plan. */
    public Optional<BudgetType> getBudgetType() {
        // ofNullable turns a missing budgetType, or a name Gson could not match to a constant,
        // into an empty Optional instead of null.
        return Optional.ofNullable(budgetType);
    }
}
