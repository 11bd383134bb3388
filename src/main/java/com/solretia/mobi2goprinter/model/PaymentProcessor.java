/*
 * Placeholder order item: fromJSON ignores its input and returns the same unfilled instance.
 */
package com.solretia.mobi2goprinter.model;

/**
 * Payment processor order item.
 *
 */
public class PaymentProcessor extends OrderItem {

    public PaymentProcessor() {
    }

    @Override
    public Object fromJSON(final String JSON) {
        return this;
    }
}
