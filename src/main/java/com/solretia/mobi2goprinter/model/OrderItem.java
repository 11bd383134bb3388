package com.solretia.mobi2goprinter.model;

/**
 * Base of the order models. Each model parses its own JSON text and returns itself, so callers
 * cast the result to the model they asked for.
 */
public abstract class OrderItem {

    public abstract Object fromJSON(final String JSON);
}
