/*
 * Holds the autopay answer's single field, the autopaySource enum, which Gson sets from its name.
 */
package com.dalviro.customerportalapp.model.customerportal;

import com.dalviro.customerportalapp.model.type.AutopaySource;

public class AutopayEnrollmentViewModel {
    private AutopaySource autopaySource;

    public AutopaySource getAutopaySource() {
        return autopaySource;
    }
}
