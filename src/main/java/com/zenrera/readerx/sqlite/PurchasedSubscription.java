/*
 * Holds one purchased subscription as a plain record: an ID plus start and end dates kept as
 * strings, with fld_ constants whose values equal the field names.
 */
package com.zenrera.readerx.sqlite;

public class PurchasedSubscription {
    public static final String fld_dateFrom = "dateFrom";
    public static final String fld_dateTo = "dateTo";
    public static final String fld_subscriptionID = "subscriptionID";
    public String dateFrom;
    public String dateTo;
    /**
     * Starts as an empty string under the no-argument constructor, while both dates stay null.
     */
    public String subscriptionID = "";

    public PurchasedSubscription() {
    }

    public PurchasedSubscription(String dateFrom,
                                 String dateTo,
                                 String subscriptionID) {

        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.subscriptionID = subscriptionID;
    }
}
