package com.solretia.mobi2goprinter.model;

/**
 * Progress item for order processing.
 */
public class Progress extends OrderItem {

    public Progress() {
    }

    /**
     * Reads nothing from the JSON; this item keeps no fields and just returns itself.
     */
    @Override
    public Object fromJSON(final String JSON) {
        return this;
    }

}
