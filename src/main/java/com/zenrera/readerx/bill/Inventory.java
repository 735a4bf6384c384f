/*
 * Holds what an inventory query found in two SKU-keyed maps that only the billing package fills;
 * either getter returns null for a SKU it lacks.
 */
package com.zenrera.readerx.bill;

import java.util.HashMap;
import java.util.Map;

/**
 * The SKU details and purchases that an inventory query found, by SKU.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    /**
     * A second purchase with the same SKU replaces the first.
     */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
