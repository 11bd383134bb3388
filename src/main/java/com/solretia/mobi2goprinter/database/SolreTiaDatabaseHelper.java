package com.solretia.mobi2goprinter.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database that records which orders the socket service has already handled.
 */
public class SolreTiaDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "solretia.db";
    private static final int DATABASE_VERSION = 1;

    public SolreTiaDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * CREATE_ORDER_TABLE holds the table and its index, and execSQL runs only one statement, so
     * they run one by one.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SolreTiaDatabaseContract.CREATE_ORDER_TABLE.split(";")) {
            db.execSQL(statement);
        }
    }

    /**
     * The table holds only handled order ids, so an upgrade drops it and starts anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(SolreTiaDatabaseContract.DROP_ORDER_TABLE);
        onCreate(db);
    }
}
