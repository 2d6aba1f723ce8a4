/*
 * Budget plan kinds, read by name from the home state.
 */
package com.dalviro.customerportalapp.model.type;

public enum BudgetType {
    EVEN_PAY, LEVELIZED, UNKNOWN
}
