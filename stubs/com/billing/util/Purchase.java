/*
 * Stand-in for a billing purchase: the product id bought.
 */
package com.billing.util;

public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
