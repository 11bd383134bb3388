package com.solretia.mobi2goprinter.listeners;

import com.solretia.mobi2goprinter.model.Order;

/**
 * Tells the order list's host that the user asked for an order's details.
 */
public interface OrderListClickListener {
    void onDetailClicked(Order order);
}
