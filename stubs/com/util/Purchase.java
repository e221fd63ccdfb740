/* Stand-in for in-app billing (see IabHelper): a purchase, which the stand-in never makes. */
package com.util;

public class Purchase {
    private String sku;

    /**
     * Always null here; the library's Purchase reads it from the order's JSON.
     */
    public String getSku() {
        return sku;
    }
}
