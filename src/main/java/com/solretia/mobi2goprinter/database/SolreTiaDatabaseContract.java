/*
 * Names the order table and its columns, and holds the SQL text to create it, drop it and look up
 * an order id.
 */
package com.solretia.mobi2goprinter.database;

public class SolreTiaDatabaseContract {
    public static final String ORDER_RESPONSE_TABLE="ort";
    public static final String ORDER_RESPONSE_TABLE_ID="ortid";
    public static final String ORDER_RESPONSE_TABLE_ORDER_ID="ortoid";
    /**
     * The order id column is UNIQUE, so storing an id that is already present fails instead of
     * adding a second row.
     */
    public static final String CREATE_ORDER_TABLE =
            "CREATE TABLE IF NOT EXISTS "+ORDER_RESPONSE_TABLE+"("+
                    ORDER_RESPONSE_TABLE_ID+" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"+
                    ORDER_RESPONSE_TABLE_ORDER_ID+" INTEGER UNIQUE"+
                    ");"+
                    "CREATE INDEX IF NOT EXISTS orderid_index ON "+ORDER_RESPONSE_TABLE+" ("+ORDER_RESPONSE_TABLE_ORDER_ID+");";
    public static final String DROP_ORDER_TABLE="DROP TABLE "+ORDER_RESPONSE_TABLE+" ;";
    public static final String GET_BY_ORDER_ID="SELECT "+ORDER_RESPONSE_TABLE_ORDER_ID+" FROM "+ORDER_RESPONSE_TABLE+" WHERE "+ORDER_RESPONSE_TABLE_ORDER_ID+" = ?;";
}
