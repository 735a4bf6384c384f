/*
 * Holds one issue's record: public fields carry the values and the fld_ constants carry the
 * matching column names. The full constructor assigns every field from its arguments. The
 * no-argument constructor leaves most strings null and booleans false, but productPurchaseID,
 * temporaryPrice, purchaseHash and skuDetails start as empty strings.
 */
package com.zenrera.readerx.sqlite;

public class Book {

	// Column names
	public static final String fld_activeProduct = "activeProduct";
	public static final String fld_descriptionText = "descriptionText";
	public static final String fld_beforeFirtsSubscription = "beforeFirtsSubscription";	
	public static final String fld_documentURL = "documentURL";	
	public static final String fld_downloadedProduct = "downloadedProduct";	
	public static final String fld_emailing = "emailing";	
	public static final String fld_encodedPassword = "encodedPassword";	
	public static final String fld_fileSize = "fileSize";
	public static final String fld_productID = "productID";
	public static final String fld_productName = "productName";
	
//GPlAY BILLING
	public static final String fld_productPurchaseID = "productPurchaseID";

	public static final String fld_printing = "printing";	
	public static final String fld_hotProduct = "hotProduct";
	public static final String fld_publishingDate = "publishingDate";	
	public static final String fld_publishingDateString = "publishingDateString";	
	
//GPlAY BILLING
	public static final String fld_purchasedProduct = "purchasedProduct";
		
	public static final String fld_temporaryPrice = "temporaryPrice";	
	public static final String fld_thumbnailURL = "thumbnailURL";

	//GOOGLE PLAY BILLING	
	public static final String fld_purchaseHash = "purchaseHash";
	public static final String fld_skuDetails = "skuDetails";
	
//GPlAY BILLING
	
	public static final String fld_activeWithPrintSubscription = "activeWithPrintSubscription";
	public static final String fld_activeWithPurchasedSubscription = "activeWithPurchasedSubscription";		
	
//GPlAY BILLING
	public String productPurchaseID = "";
	public String temporaryPrice = "";

	//GOOGLE PLAY BILLING	
	public String purchaseHash = "";
	public String skuDetails = "";
	
//GPlAY BILLING
	public boolean activeWithPrintSubscription;
	public boolean activeWithPurchasedSubscription;
	
	
	public int productID;
	public String productName;
	public String descriptionText;
	/**
	 * Must be in yyyy-MM-dd HH:mm:ss for AdaptiveBook to parse it into a date group, except for
	 * the test issue.
	 */
	public String publishingDate;
	public String publishingDateString;
	public String thumbnailURL;
	/**
	 * AdaptiveBook appends this to IssueApplication.ServerDocumentBaseURL both to download the
	 * document and to hash the local file name. Changing it therefore points at a different file
	 * on disk.
	 */
	public String documentURL;
	public String encodedPassword;
	public boolean purchasedProduct;
	/**
	 * A stored flag that AdaptiveBook corrects by comparing fileSize with the length of the file
	 * on disk.
	 */
	public boolean downloadedProduct;
	public boolean activeProduct;
	public boolean hotProduct;
	public boolean printing;
	public boolean emailing;
	/**
	 * Expected size in bytes, checked for equality against File.length(), so a partial or
	 * oversized file does not count as downloaded.
	 */
	public long fileSize;
	
	public boolean isAvailableAsBackIssue = false;
	public boolean isPurchasedAsBackIssue = false;
	
	
	
	public Book () {}
	/**
	 * The many arguments of the same type are matched by position, so swapping two booleans or two
	 * strings still compiles but stores them in the wrong fields.
	 */
	public Book (int productID, String productPurchaseID, String productName, String descriptionText, 
				String publishingDate, String publishingDateString, String temporaryPrice,
				String thumbnailURL, String documentURL, String encodedPassword,
				boolean purchasedProduct, boolean downloadedProduct,
				boolean activeProduct, boolean hotProduct, 
				boolean printing, boolean emailing, long fileSize,
				String purchaseHash, String skuDetails ,
				boolean activeWithPrintSubscription, boolean activeWithPurchasedSubscription,
				boolean isAvailableAsBackIssue, boolean isPurchasedAsBackIssue) {
		this.productID = productID;
		this.productPurchaseID = productPurchaseID;
		this.productName = productName;
		this.descriptionText = descriptionText;
		this.publishingDate = publishingDate;
		this.publishingDateString = publishingDateString;
		this.temporaryPrice = temporaryPrice;
		this.thumbnailURL = thumbnailURL;
		this.documentURL = documentURL;
		this.encodedPassword = encodedPassword;
		this.purchasedProduct = purchasedProduct;
		this.downloadedProduct = downloadedProduct;
		this.activeProduct = activeProduct;
		this.hotProduct = hotProduct;
		this.printing = printing;
		this.emailing = emailing;
		this.fileSize = fileSize;

		//GOOGLE PLAY BILLING	
		this.purchaseHash = purchaseHash;
		this.skuDetails = skuDetails;
		
//GPlAY BILLING				
		this.activeWithPrintSubscription = activeWithPrintSubscription;
		this.activeWithPurchasedSubscription = activeWithPurchasedSubscription;		
		this.isAvailableAsBackIssue = isAvailableAsBackIssue;
		this.isPurchasedAsBackIssue = isPurchasedAsBackIssue;
	}
	public int getProductID() {return this.productID;}
}
