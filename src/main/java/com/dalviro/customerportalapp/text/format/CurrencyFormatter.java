package com.dalviro.customerportalapp.text.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/** Formats amounts with US grouping and two decimals, after the symbol; '\0' means no symbol. */
public class CurrencyFormatter {
    private final DecimalFormat format;

    public CurrencyFormatter(char symbol) {
        format = new DecimalFormat((symbol == '\0' ? "" : "'" + symbol + "'") + "#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    }

    public String format(double amount) {
        return format.format(amount);
    }
}
