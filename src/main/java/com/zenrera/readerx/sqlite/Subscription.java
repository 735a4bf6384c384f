/*
 * Holds one subscription offer as a plain record: period length and type, sort number, name,
 * description, ID, a temporary price, SKU details text and an active flag. The fld_ constants hold
 * strings equal to the field names, for code that refers to fields by name.
 */
package com.zenrera.readerx.sqlite;

public class Subscription {

    public static final String fld_periodLength = "periodLength";
 public static final String fld_sortNr = "sortNr";
 public static final String fld_periodType = "periodType";
 public static final String fld_subscriptionName = "subscriptionName";
 public static final String fld_subscriptionID = "subscriptionID";
 public static final String fld_activeSubscription = "activeSubscription";
 public static final String fld_temporaryPrice = "temporaryPrice";
 public static final String fld_subscriptionDescription = "subscriptionDescription";
 public static final String fld_skuDetails = "skuDetails";
    public int periodLength;
    public int sortNr;
    public String periodType;
    public String subscriptionName;
    /**
     * subscriptionID, temporaryPrice and skuDetails default to empty strings under the no-argument
     * constructor; the other strings stay null.
     */
    public String subscriptionID = "";
    public boolean activeSubscription;
    public String temporaryPrice = "";
    public String subscriptionDescription;
    public String skuDetails = "";

    public Subscription() {
    }

    /**
     * Arguments do not follow field order, and the description parameter is stored in
     * subscriptionDescription, so positional calls must match this signature exactly.
     */
    public Subscription(int periodLength,
                        int sortNr,
                        String periodType,
                        String description,
                        String subscriptionName,
                        String subscriptionID,
                        String temporaryPrice,
                        String skuDetails,
                        boolean activeSubscription) {

        this.periodLength = periodLength;
        this.sortNr = sortNr;
        this.periodType = periodType;
        this.subscriptionDescription = description;
        this.subscriptionName = subscriptionName;
        this.subscriptionID = subscriptionID;
        this.temporaryPrice = temporaryPrice;
        this.skuDetails = skuDetails;
        this.activeSubscription = activeSubscription;
    }

    public String getSubscriptionID() {
        return subscriptionID;
    }
}
