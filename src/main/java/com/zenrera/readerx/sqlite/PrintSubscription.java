/*
 * Holds one print subscription date range, plus the column names DatabaseHandler uses for its
 * table and queries.
 */
package com.zenrera.readerx.sqlite;

public class PrintSubscription {	
	
	public String dateFrom;
	public String dateTo;	
	
	public static final String fld_dateFrom = "dateFrom";
	public static final String fld_dateTo = "dateTo";
	
	public PrintSubscription(){}

	public PrintSubscription(String dateFrom, String dateTo) {
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
	}
}
