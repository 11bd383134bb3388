package com.solretia.mobi2goprinter.model;

/**
 * Voucher order item.
 */
public class Voucher extends OrderItem {

    public Voucher() {
    }

    /**
     * Reads nothing from the JSON; this item keeps no fields and just returns itself.
     */
    @Override
    public Object fromJSON(final String JSON) {
        return this;
    }
}
