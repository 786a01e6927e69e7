/*
 * Stand-in for the billing inventory: the purchases the store reports, none here.
 */
package com.billing.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
    private final List<Purchase> purchases = new ArrayList<Purchase>();

    public List<Purchase> getAllPurchases() {
        return purchases;
    }
}
