/*
 * Placeholder transaction order item whose fromJSON reads nothing from the given JSON and returns
 * itself unchanged.
 */
package com.solretia.mobi2goprinter.model;

/**
 * Payment processor transaction order item.
 *
 */
public class PaymentProcessorTransaction extends OrderItem {

    public PaymentProcessorTransaction() {
    }

    @Override
    public Object fromJSON(final String JSON) {
        return this;
    }
}
