/*
 * Keeps the reader's local catalogue in SQLite: books, subscription offers, print subscription
 * date ranges and purchased subscription date ranges, each in its own table. Each setter turns an
 * object into ContentValues, and each getter copies the cursor's columns back into a fresh object.
 * When no row matches, the getters return an object that was created but never filled, rather than
 * null. getAllBooks combines all four sources: it uses the earliest purchased subscription and the
 * current time to flag each book as covered by a subscription or available as a back issue, then
 * wraps each book in an AdaptiveBook. The date checks compare the stored strings directly, so the
 * date columns and the strings passed in must share one format for the comparisons to follow time
 * order.
 */
package com.zenrera.readerx.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrera.readerx.IssueApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Schema version. onCreate builds a fresh database at this version, and onUpgrade uses each
	 * version step below it to add columns and tables. Raising it needs a matching oldVersion
	 * block in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "PDFReaderX";
    
    private static final String TABLE_BOOK = "book";
    private static final String TABLE_SUBSCRIPTION = "subscription";
    private static final String TABLE_PRINT_SUBSCRIPTION = "printSubscription";
    private static final String TABLE_PURCHASED_SUBSCRIPTION = "purchasedSubscription";
    
	/**
	 * Kept only so that getAllBooks can pass it to each AdaptiveBook it builds.
	 */
	private Context mContext;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}
	
	private void createBookTable(SQLiteDatabase db){
		// The tabs are only whitespace inside the SQL. The column names must match the keys used
		// in setBook and read back in getBook and getAllBooks. The BOOLEAN columns hold the 1 or 0
		// that setBook writes.
		String CREATE_BOOK_TABLE = "CREATE TABLE " + TABLE_BOOK + 
												   " (" + "productID" + 				" \t\t\t\tINTEGER PRIMARY KEY," +	
														  "productPurchaseID" + 			" \t\tTEXT," +						
														  "productName" + 				" \t\t\t\tTEXT," +				
														  "descriptionText" + 			"\t\t\tTEXT," +
														  "publishingDate" + 			"\t\t\tDATETIME," +
														  "publishingDateString" + 		"\t\tTEXT," +
														  "temporaryPrice" + 			"\t\t\tTEXT," +		
														  "thumbnailURL" + 				"\t\t\t\tTEXT," +
														  "documentURL" + 				"\t\t\t\tTEXT," +
														  "encodedPassword" + 			"\t\t\tTEXT," +
														  "purchasedProduct" + 			"\t\t\tBOOLEAN," +
														  "downloadedProduct" +  		"\t\tBOOLEAN," +
														  "activeProduct" +  			"\t\t\tBOOLEAN," +
														  "hotProduct" + 				"\t\t\t\tBOOLEAN," +
														  "printing" + 					"\t\t\t\t\tBOOLEAN," +
														  "emailing" + 					"\t\t\t\t\tBOOLEAN," +
														  "fileSize" + 					"\t\t\t\t\tINTEGER," +
														  "purchaseHash" + 				"\t\t\t\tTEXT," +
														  "skuDetails" + 				"\t\t\t\tTEXT)";
		db.execSQL(CREATE_BOOK_TABLE);
	}
	
	private void createSubscriptionTable(SQLiteDatabase db){
		// There is no primary key here, so setSubscription's existence check is the only thing
		// that keeps one row per subscriptionID.
		String CREATE_SUBSCRIPTION_TABLE = "CREATE TABLE " + TABLE_SUBSCRIPTION + 
														   " (" + "periodLength" + 				" \t\t\t\tINTEGER," +							
																  "sortNr" + 					"\t\t\t\t\t\tINTEGER," +							
																  "periodType" + 				" \t\t\t\t\tTEXT," +			
																  "subscriptionDescription" + 	"\t\tTEXT," +		
																  "subscriptionID" + 				"\t\t\t\tTEXT," +
																  "subscriptionName" + 			"\t\t\t\tTEXT," +
																  "temporaryPrice" + 			"\t\t\t\tTEXT," +		
																  "activeSubscription" + 		" \t\t\tBOOLEAN," +		
																  "skuDetails" + 				" \t\t\t\t\tTEXT)";
		db.execSQL(CREATE_SUBSCRIPTION_TABLE);
	}
	
	private void createPrintSubscriptionTable(SQLiteDatabase db){
		// Its column names come from PrintSubscription's constants, so renaming those changes this
		// schema and the queries that use them.
		String CREATE_PRINT_SUBSCRIPTION_TABLE = "CREATE TABLE " + TABLE_PRINT_SUBSCRIPTION + 
																 " (" + PrintSubscription.fld_dateFrom + 			" \t\t\tDATETIME," +							
																		PrintSubscription.fld_dateTo + 				"\t\t\t\tDATETIME)";
		db.execSQL(CREATE_PRINT_SUBSCRIPTION_TABLE);
	}
	
	private void createPurchasedSubscriptionTable(SQLiteDatabase db){
		// Also called from onUpgrade when a database older than version 2 is upgraded.
		String CREATE_PURCHASED_SUBSCRIPTION_TABLE = "CREATE TABLE " + TABLE_PURCHASED_SUBSCRIPTION + 
											 					      " (" + "dateFrom" + 			" \t\t\tDATETIME," +							
																			 "dateTo" + 			"\t\t\t\tDATETIME," +
																			 "subscriptionID" + 	"\t\tTEXT)";
		db.execSQL(CREATE_PURCHASED_SUBSCRIPTION_TABLE);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when no database file exists yet. It creates all four tables already at
		// DATABASE_VERSION, so onUpgrade never runs on top of it.
		createBookTable(db);
		createSubscriptionTable(db);
		createPrintSubscriptionTable(db);
		createPurchasedSubscriptionTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// The blocks are cumulative, not else-if, so one upgrade applies every step above the old
		// version. Going from 1 to 3 runs both the <2 and <3 blocks; going from 2 to 3 runs only
		// the <3 block.
		if (oldVersion < 1){
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOK);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBSCRIPTION);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PRINT_SUBSCRIPTION);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASED_SUBSCRIPTION);
		}
		
		if (oldVersion < 2){
			createPurchasedSubscriptionTable(db);
			// Adds only the version-2 column. skuDetails comes in the next block, so both columns
			// exist after a full upgrade.
			db.execSQL("ALTER TABLE " + TABLE_BOOK + " ADD COLUMN " + "purchaseHash" + " TEXT;");
		}
		
		if (oldVersion < 3){
			db.execSQL("ALTER TABLE " + TABLE_BOOK + " ADD COLUMN " + "skuDetails" + " TEXT;");
			db.execSQL("ALTER TABLE " + TABLE_SUBSCRIPTION + " ADD COLUMN " + "skuDetails" + " TEXT;");
		}
	}
	
	// Book
	public void setBook(Book book){
		
		// The booleans are stored as 1 or 0, which the readers turn back into booleans with == 1.
		ContentValues values = new ContentValues();
		values.put("productID",book.productID);
		values.put("productPurchaseID",book.productPurchaseID);
		values.put("productName",book.productName);
		values.put("descriptionText",book.descriptionText);
		values.put("publishingDate",book.publishingDate);
		values.put("publishingDateString",book.publishingDateString);
		values.put("temporaryPrice",book.temporaryPrice);
		values.put("thumbnailURL",book.thumbnailURL);
		values.put("documentURL",book.documentURL);
		values.put("encodedPassword",book.encodedPassword);
		values.put("purchasedProduct",book.purchasedProduct ? 1 : 0);
		values.put("downloadedProduct",book.downloadedProduct ? 1 : 0);
		values.put("activeProduct",book.activeProduct ? 1 : 0);
		values.put("hotProduct",book.hotProduct ? 1 : 0);
		values.put("printing",book.printing ? 1 : 0);
		values.put("emailing",book.emailing ? 1 : 0);
		values.put("fileSize",book.fileSize);
		values.put("purchaseHash",book.purchaseHash);
		values.put("skuDetails",book.skuDetails);

        // Acts as an upsert keyed by productID: an existing row is overwritten in full, and
        // otherwise a new row is inserted.
        if(existBook(book.productID)){
			SQLiteDatabase db = this.getWritableDatabase();
			db.update(TABLE_BOOK, values, "productID" + " = ?",new String[] { String.valueOf(book.productID) });
			db.close();
		}else{
			SQLiteDatabase db = this.getWritableDatabase();
			db.insert(TABLE_BOOK, null, values);
			db.close();
		}
	}

	/**
	 * Looks up one book by productID. If nothing matches, it returns a new Book whose fields were
	 * never set, not null.
	 */
	public Book getBook(int productID){
		
		String selectQuery = "SELECT * FROM "+TABLE_BOOK+" WHERE "+ "productID" + " = " + String.valueOf(productID);
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	    Book book = new Book();
	    
	    if (cursor.getCount()>0){
	    	// Only the first row is read; productID is the primary key, so there is at most one.
	    	cursor.moveToFirst();
	    	book.productID = cursor.getInt(cursor.getColumnIndex("productID"));
		    book.productPurchaseID = cursor.getString(cursor.getColumnIndex("productPurchaseID"));
			book.productName = cursor.getString(cursor.getColumnIndex("productName"));
			book.descriptionText = cursor.getString(cursor.getColumnIndex("descriptionText"));
			book.publishingDate = cursor.getString(cursor.getColumnIndex("publishingDate"));
			book.publishingDateString = cursor.getString(cursor.getColumnIndex("publishingDateString"));
			book.temporaryPrice = cursor.getString(cursor.getColumnIndex("temporaryPrice"));	
			book.thumbnailURL = cursor.getString(cursor.getColumnIndex("thumbnailURL"));
			book.documentURL = cursor.getString(cursor.getColumnIndex("documentURL"));
			book.encodedPassword = cursor.getString(cursor.getColumnIndex("encodedPassword"));
			book.purchasedProduct = cursor.getInt(cursor.getColumnIndex("purchasedProduct")) == 1;
			book.downloadedProduct = cursor.getInt(cursor.getColumnIndex("downloadedProduct"))== 1;
			book.activeProduct = cursor.getInt(cursor.getColumnIndex("activeProduct")) == 1;
			book.hotProduct = cursor.getInt(cursor.getColumnIndex("hotProduct")) == 1;
			book.printing = cursor.getInt(cursor.getColumnIndex("printing")) == 1;
			book.emailing = cursor.getInt(cursor.getColumnIndex("emailing")) == 1;
			// fileSize is read as a long to match the INTEGER column, which SQLite stores as a
			// 64-bit value.
			book.fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));	
			book.purchaseHash = cursor.getString(cursor.getColumnIndex("purchaseHash"));
			book.skuDetails = cursor.getString(cursor.getColumnIndex("skuDetails"));
	    }
	    
	    cursor.close();	     
	    
		return book;
	}
	
	/**
	 * Builds the display list of every book, newest first with the test issue on top, and works
	 * out per-book subscription coverage and back-issue flags.
	 */
	public ArrayList<AdaptiveBook> getAllBooks(){		
		
		ArrayList<AdaptiveBook> bookList = new ArrayList<AdaptiveBook>();
		
		// The earliest purchased subscription marks the line between issues published before the
		// user first subscribed and issues published after.
		PurchasedSubscription firsSub = getFirstPurchasedSubscription();
		
		// With no purchased subscription, dateFrom is still null, and the fallback string means
		// only books dated earlier than it get beforeFirtsSubscription = 1.
		String firstSubscriptionDate = firsSub.dateFrom == null ? "1970-01-01 00:00:00" : firsSub.dateFrom;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		
		// Each LEFT JOIN keeps every book and attaches any subscription range that covers its
		// publishingDate. All joined rows for one book carry the same three flags, so DISTINCT
		// reduces a book that falls inside two ranges back to one row. The CASE in ORDER BY sorts
		// the test issue first, and the rest follow by publishingDate descending.
		String selectQuery = "SELECT DISTINCT " +
								"b.*, " +
								"CASE WHEN b." + "publishingDate"  + " < '" +  firstSubscriptionDate + "' THEN 1 ELSE 0 END " +  "beforeFirtsSubscription" + ", " +
								"CASE WHEN prs." + PrintSubscription.fld_dateFrom  + " IS NULL THEN 0 ELSE 1 END " + "activeWithPrintSubscription" + ", " +
								"CASE WHEN pus." + "dateFrom"  + " IS NULL THEN 0 ELSE 1 END " +  "activeWithPurchasedSubscription" +
							 " FROM " +
							 TABLE_BOOK + " b " +
							 "LEFT JOIN " + TABLE_PRINT_SUBSCRIPTION + " prs ON " + "b." + "publishingDate" + " BETWEEN prs." + PrintSubscription.fld_dateFrom  + " AND prs." + PrintSubscription.fld_dateTo +
							 " LEFT JOIN " + TABLE_PURCHASED_SUBSCRIPTION + " pus ON " + "b." + "publishingDate" + " BETWEEN pus." + "dateFrom"  + " AND pus." + "dateTo" +
							 (IssueApplication.HideInActive ? " WHERE b." + "activeProduct"  + " = " + "1" : "") +
							 " ORDER BY " + 
							 "CASE WHEN b." + "productPurchaseID" + "='" + IssueApplication.TestIssueKey + "' THEN 0 ELSE 1 END, b." + "publishingDate" + " DESC";		

        SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		
		// Both counters run along the sorted rows, so the back-issue limits apply to the newest
		// eligible books first.
		int backIssueCount = 0;
		int purchasedBackIssueCount = 0;
		
		// When the setting is on and the current time falls inside any print range, the whole
		// history counts as covered and every book gets activeWithPrintSubscription set, whatever
		// its date.
		int hasPrintSubscription = 0; 
		
		// Print Subscription is active
		if (IssueApplication.AllHistoryAvailableOnActiveSubscription && this.isActivePrintSubscriptionIn(dateFormat.format(date)))               
			 hasPrintSubscription = 1;

		// Same rule as above, using the purchased subscription ranges.
		int hasPurchasedSubscription = 0;
		
		// Purchased Subscription is active
		if (IssueApplication.AllHistoryAvailableOnActiveSubscription && this.isActivePurchasedSubscriptionInDate(dateFormat.format(date)))
			hasPurchasedSubscription = 1;
		
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Book book = new Book();
			    book.productID = cursor.getInt(cursor.getColumnIndex("productID"));
			    book.productPurchaseID = cursor.getString(cursor.getColumnIndex("productPurchaseID"));
				book.productName = cursor.getString(cursor.getColumnIndex("productName"));
				book.descriptionText = cursor.getString(cursor.getColumnIndex("descriptionText"));
				book.publishingDate = cursor.getString(cursor.getColumnIndex("publishingDate"));
				book.publishingDateString = cursor.getString(cursor.getColumnIndex("publishingDateString"));
				book.temporaryPrice = cursor.getString(cursor.getColumnIndex("temporaryPrice"));	
				book.thumbnailURL = cursor.getString(cursor.getColumnIndex("thumbnailURL"));
				book.documentURL = cursor.getString(cursor.getColumnIndex("documentURL"));
				book.encodedPassword = cursor.getString(cursor.getColumnIndex("encodedPassword"));
				book.purchasedProduct = cursor.getInt(cursor.getColumnIndex("purchasedProduct")) == 1;
				book.downloadedProduct = cursor.getInt(cursor.getColumnIndex("downloadedProduct"))== 1;
				book.activeProduct = cursor.getInt(cursor.getColumnIndex("activeProduct")) == 1;
				book.hotProduct = cursor.getInt(cursor.getColumnIndex("hotProduct")) == 1;
				book.printing = cursor.getInt(cursor.getColumnIndex("printing")) == 1;
				book.emailing = cursor.getInt(cursor.getColumnIndex("emailing")) == 1;
				book.fileSize = cursor.getLong(cursor.getColumnIndex("fileSize"));	
				book.purchaseHash = cursor.getString(cursor.getColumnIndex("purchaseHash"));
				book.skuDetails = cursor.getString(cursor.getColumnIndex("skuDetails"));
				
				// A book is covered when its own date lies in a print range or when the blanket
				// flag above was set.
				book.activeWithPrintSubscription = cursor.getInt(cursor.getColumnIndex("activeWithPrintSubscription")) == 1 || hasPrintSubscription != 0;
				book.activeWithPurchasedSubscription = cursor.getInt(cursor.getColumnIndex("activeWithPurchasedSubscription")) == 1|| hasPurchasedSubscription != 0;
				
				// Marks the first BackIssueCount books that are neither the demo nor the test
				// issue. Example: with BackIssueCount = 3 and sorted rows test, demo, A, B, C, D,
				// the books A, B and C are marked and D is not.
				if (backIssueCount < IssueApplication.BackIssueCount && !book.productPurchaseID.equalsIgnoreCase(IssueApplication.DemoIssueKey) && !book.productPurchaseID.equalsIgnoreCase(IssueApplication.TestIssueKey)) {
					book.isAvailableAsBackIssue = true;
					backIssueCount++;
				}
				else
					book.isAvailableAsBackIssue = false;
				
				
				// Uses the same limit and exclusions, but only books published before the first
				// purchased subscription count. So with a limit of 2 and eligible books X (after)
				// and Y and Z (before), X is skipped, and Y and Z are marked.
				if (purchasedBackIssueCount < IssueApplication.BackIssueCount && !book.productPurchaseID.equalsIgnoreCase(IssueApplication.DemoIssueKey) && !book.productPurchaseID.equalsIgnoreCase(IssueApplication.TestIssueKey)
					&& cursor.getInt(cursor.getColumnIndex("beforeFirtsSubscription")) == 1) {
					book.isPurchasedAsBackIssue = true;
					purchasedBackIssueCount++;
				}
				else
					book.isPurchasedAsBackIssue = false;
					
									
				// The wrapper receives the context and the book with every flag already set.
				bookList.add(new AdaptiveBook(book, mContext));
				

				
			} while (cursor.moveToNext());
		}
		
		cursor.close();

		// return book list
		return bookList;
	}
	
	/**
	 * Returns true only if at least one row with the book's productID was deleted.
	 */
	public boolean deleteBook(Book book){
		SQLiteDatabase db = this.getWritableDatabase();
		int result = db.delete(TABLE_BOOK, "productID" + " = ?", new String[] { String.valueOf(book.productID) });
		db.close();
		return result > 0;
	}

	/**
	 * Counts rows by loading the whole table and taking the cursor's row count.
	 */
	public int getBooksCount() {
		String countQuery = "SELECT * FROM " + TABLE_BOOK;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);
	    int result = cursor.getCount();
	    cursor.close();
		return result;	    
	}
	
	/**
	 * Fetches only the key column, because only the row count decides the result.
	 */
	public boolean existBook(int productID){
		SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query (TABLE_BOOK, new String[] { "productID" }, "productID" + " = ?",
                new String[] { String.valueOf(productID) }, null, null, null, null);
	    
	    boolean result = cursor.getCount()>0;
	    
	    cursor.close();
	    
	    return result;
	}
	
	/**
	 * Acts as an upsert keyed by subscriptionID, using the same pattern as setBook.
	 */
	public void setSubscription(Subscription subscription){
		
		ContentValues values = new ContentValues();
		values.put("periodLength",subscription.periodLength);
		values.put("sortNr",subscription.sortNr);
		values.put("periodType",subscription.periodType);
		values.put("subscriptionDescription",subscription.subscriptionDescription);
		values.put("subscriptionID",subscription.subscriptionID);
		values.put("subscriptionName",subscription.subscriptionName);
		values.put("temporaryPrice",subscription.temporaryPrice);
		values.put("skuDetails",subscription.skuDetails);
		values.put("activeSubscription",subscription.activeSubscription ? 1 : 0);
	    
	    if(existSubscription(subscription.subscriptionID)){
	    	SQLiteDatabase db = this.getWritableDatabase();
			db.update(TABLE_SUBSCRIPTION, values, "subscriptionID" + " = ?",new String[] { String.valueOf(subscription.subscriptionID) });
			db.close();
		}else{
			SQLiteDatabase db = this.getWritableDatabase();
			db.insert(TABLE_SUBSCRIPTION, null, values);
			db.close();
		}
	}
	
	/**
	 * Binds subscriptionID as a parameter. If nothing matches, it returns an unfilled Subscription
	 * rather than null.
	 */
	public Subscription getSubscription(String subscriptionID){
		
		String selectQuery = "SELECT * FROM "+TABLE_SUBSCRIPTION+" WHERE " + "subscriptionID" + " = ?";
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(subscriptionID) });
	    Subscription subscription = new Subscription();
	    
	    if (cursor.getCount()>0){
	    	cursor.moveToFirst();
	    	subscription.periodLength = cursor.getInt(cursor.getColumnIndex("periodLength"));
	    	subscription.sortNr = cursor.getInt(cursor.getColumnIndex("sortNr"));
	    	subscription.periodType = cursor.getString(cursor.getColumnIndex("periodType"));
	    	subscription.subscriptionDescription = cursor.getString(cursor.getColumnIndex("subscriptionDescription"));
	    	subscription.subscriptionID = cursor.getString(cursor.getColumnIndex("subscriptionID"));
	    	subscription.subscriptionName = cursor.getString(cursor.getColumnIndex("subscriptionName"));
	    	subscription.temporaryPrice = cursor.getString(cursor.getColumnIndex("temporaryPrice"));
	    	subscription.skuDetails = cursor.getString(cursor.getColumnIndex("skuDetails"));
	    	subscription.activeSubscription = cursor.getInt(cursor.getColumnIndex("activeSubscription")) == 1;
	    }
	    
	    cursor.close();
	    
		return subscription;
	}
	
	/**
	 * Returns only active offers, ordered by sortNr from smallest to largest. Inactive rows stay
	 * in the table but are never listed here.
	 */
	public ArrayList<Subscription> getAllSubscriptions(){		
		ArrayList<Subscription> subscriptionList = new ArrayList<Subscription>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_SUBSCRIPTION + " WHERE " + "activeSubscription" + " = 1 ORDER BY " + "sortNr" + " ASC"; 
			    
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		    
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Subscription subscription = new Subscription();
				subscription.periodLength = cursor.getInt(cursor.getColumnIndex("periodLength"));
		    	subscription.sortNr = cursor.getInt(cursor.getColumnIndex("sortNr"));
		    	subscription.periodType = cursor.getString(cursor.getColumnIndex("periodType"));
		    	subscription.subscriptionDescription = cursor.getString(cursor.getColumnIndex("subscriptionDescription"));
		    	subscription.subscriptionID = cursor.getString(cursor.getColumnIndex("subscriptionID"));
		    	subscription.subscriptionName = cursor.getString(cursor.getColumnIndex("subscriptionName"));
		    	subscription.temporaryPrice = cursor.getString(cursor.getColumnIndex("temporaryPrice"));
		    	subscription.skuDetails = cursor.getString(cursor.getColumnIndex("skuDetails"));
		    	subscription.activeSubscription = cursor.getInt(cursor.getColumnIndex("activeSubscription")) == 1;
		    					
				subscriptionList.add(subscription);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return subscriptionList;
	}
	
	public boolean existSubscription(String subscriptionID){
		SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query (TABLE_SUBSCRIPTION, new String[] { "subscriptionID" }, "subscriptionID" + " = ?",
                new String[] { String.valueOf(subscriptionID) }, null, null, null, null);
	    
	    boolean result = cursor.getCount()>0;
	    
	    cursor.close();
	    
	    return result;
	}
	
	/**
	 * Inserts with no duplicate check, so adding the same range twice stores two rows.
	 */
	public void addPrintSubscription(PrintSubscription printSubscription){
		
		ContentValues values = new ContentValues();
		values.put(PrintSubscription.fld_dateFrom,printSubscription.dateFrom);
		values.put(PrintSubscription.fld_dateTo,printSubscription.dateTo);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_PRINT_SUBSCRIPTION, null, values);
		db.close();
	}
	
	/**
	 * Empties the whole print subscription table; the table itself stays in place.
	 */
	public void clearPrintSubscriptions(){
		SQLiteDatabase db = this.getWritableDatabase();

		String query = "DELETE FROM " + TABLE_PRINT_SUBSCRIPTION;
		db.execSQL(query);
		
		db.close();
	}
		
	/**
	 * Returns every print range, ordered by start date as stored, so the order is chronological
	 * only when all rows share one format.
	 */
	public ArrayList<PrintSubscription> getAllPrintSubscriptions(){		
		ArrayList<PrintSubscription> printSubscriptionList = new ArrayList<PrintSubscription>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_PRINT_SUBSCRIPTION + " ORDER BY " + PrintSubscription.fld_dateFrom + " ASC"; 
			    
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		    
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				PrintSubscription printSubscription = new PrintSubscription();
				printSubscription.dateFrom = cursor.getString(cursor.getColumnIndex(PrintSubscription.fld_dateFrom));
				printSubscription.dateTo = cursor.getString(cursor.getColumnIndex(PrintSubscription.fld_dateTo));
				printSubscriptionList.add(printSubscription);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return printSubscriptionList;
	}
	
	/**
	 * True when any print range contains the given date, inclusive at both ends, compared as
	 * stored values. getAllBooks passes the current time in yyyy-MM-dd HH:mm:ss format.
	 */
	public boolean isActivePrintSubscriptionIn(String date){
		SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query (TABLE_PRINT_SUBSCRIPTION, new String[] {PrintSubscription.fld_dateFrom, PrintSubscription.fld_dateTo }, PrintSubscription.fld_dateFrom + " <= ? AND "+ PrintSubscription.fld_dateTo + " >= ?",
       			new String[] { String.valueOf(date), String.valueOf(date) }, null, null, null, null);
	    
	    boolean result = cursor.getCount()>0;
	    
	    cursor.close();
	    
	    return result;
	}
	
	/**
	 * Works like isActivePrintSubscriptionIn, but checks the purchased subscription ranges.
	 */
	public boolean isActivePurchasedSubscriptionInDate(String date){
		SQLiteDatabase db = this.getReadableDatabase();

        Cursor cursor = db.query (TABLE_PURCHASED_SUBSCRIPTION, new String[] {"dateFrom", "dateTo", "subscriptionID" }, "dateFrom" + " <= ? AND "+ "dateTo" + " >= ?",
       			new String[] { String.valueOf(date), String.valueOf(date) }, null, null, null, null);
	    
	    boolean result = cursor.getCount()>0;
	    
	    cursor.close();
	    
	    return result;
	}
	
	/**
	 * Plain insert; overlapping or repeated ranges for the same subscriptionID are all kept.
	 */
	public void addPurchasedSubscription(PurchasedSubscription purchasedSubscription){
		
		ContentValues values = new ContentValues();
		values.put("dateFrom",purchasedSubscription.dateFrom);
		values.put("dateTo",purchasedSubscription.dateTo);
		values.put("subscriptionID",purchasedSubscription.subscriptionID);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.insert(TABLE_PURCHASED_SUBSCRIPTION, null, values);
		db.close();
	}
	
	public void clearPurchasedSubscriptions(){
		SQLiteDatabase db = this.getWritableDatabase();

		String query = "DELETE FROM " + TABLE_PURCHASED_SUBSCRIPTION;
		db.execSQL(query);
		
		db.close();
	}
	
	/**
	 * Removes every purchased range for one subscriptionID and leaves the others in place.
	 */
	public void clearPurchasedSubscriptionsWithSku(String subscriptionID){
		SQLiteDatabase db = this.getWritableDatabase();

		String query = "DELETE FROM " + TABLE_PURCHASED_SUBSCRIPTION + " WHERE " + "subscriptionID" + " = ?";
		db.execSQL(query, new Object[] { String.valueOf(subscriptionID) });
		
		db.close();
	}
	
	/**
	 * Lists the ranges ordered by dateFrom, so the first element matches what
	 * getFirstPurchasedSubscription returns.
	 */
	public ArrayList<PurchasedSubscription> getAllPurchasedSubscriptions(){		
		ArrayList<PurchasedSubscription> purchasedSubscriptionList = new ArrayList<PurchasedSubscription>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_PURCHASED_SUBSCRIPTION + " ORDER BY " + "dateFrom" + " ASC"; 
			    
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		    
		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				PurchasedSubscription purchasedSubscription = new PurchasedSubscription();
				purchasedSubscription.dateFrom = cursor.getString(cursor.getColumnIndex("dateFrom"));
				purchasedSubscription.dateTo = cursor.getString(cursor.getColumnIndex("dateTo"));
				purchasedSubscription.subscriptionID = cursor.getString(cursor.getColumnIndex("subscriptionID"));
				purchasedSubscriptionList.add(purchasedSubscription);
				
			} while (cursor.moveToNext());
		}
		
		cursor.close();
		
		return purchasedSubscriptionList;
	}
	
	/**
	 * Returns the first range that contains the date, in whatever order SQLite yields, since the
	 * query has no ORDER BY. If no range matches, the result has all three fields unset.
	 */
	public PurchasedSubscription getPurchasedSubscriptionInDate(String date){
		
		String selectQuery = "SELECT * FROM "+ TABLE_PURCHASED_SUBSCRIPTION+" WHERE " + "dateFrom" + " <= ?" +  " AND " + "dateTo" + " >= ?";
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(date), String.valueOf(date) }); 
	    PurchasedSubscription purchasedSubscription = new PurchasedSubscription();
	    
	    if (cursor!=null){
		    if (cursor.getCount()>0){
		    	cursor.moveToFirst();
		    	purchasedSubscription.dateFrom = cursor.getString(cursor.getColumnIndex("dateFrom"));
		    	purchasedSubscription.dateTo = cursor.getString(cursor.getColumnIndex("dateTo"));
		    	purchasedSubscription.subscriptionID = cursor.getString(cursor.getColumnIndex("subscriptionID"));
		    }	    
		    cursor.close();
	    }
	    
		return purchasedSubscription;
	}
	
	/**
	 * Returns the range with the smallest dateFrom. If the table is empty, dateFrom stays null,
	 * which getAllBooks checks to choose its fallback date.
	 */
	public PurchasedSubscription getFirstPurchasedSubscription(){
		
		String selectQuery = "SELECT * FROM "+ TABLE_PURCHASED_SUBSCRIPTION +" ORDER BY " + "dateFrom" + " ASC";
	    SQLiteDatabase db = this.getReadableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null); 
	    PurchasedSubscription purchasedSubscription = new PurchasedSubscription();
	    
	    if (cursor.getCount()>0){
	    	cursor.moveToFirst();
	    	purchasedSubscription.dateFrom = cursor.getString(cursor.getColumnIndex("dateFrom"));
	    	purchasedSubscription.dateTo = cursor.getString(cursor.getColumnIndex("dateTo"));
	    	purchasedSubscription.subscriptionID = cursor.getString(cursor.getColumnIndex("subscriptionID"));
	    }	    
	    cursor.close();
	    
		return purchasedSubscription;
	}
		
}
