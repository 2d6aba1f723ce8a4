/*
 * Holds the statement answer's amount; a missing key leaves 0.
 */
package com.dalviro.customerportalapp.model.customerportal;

public class StatementDetails {
    private double statementAmount;

    public double getStatementAmount() {
        return statementAmount;
    }
}
