/*
 * Gives one shared access object over the database helper, used to store order ids and to check
 * whether an id is already stored. The instance is built on the first getInstance call with that
 * call's context, and each insert or lookup asks the helper for a database at the time of the
 * call. Both close and finalize close the helper.
 */
package com.solretia.mobi2goprinter.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

public class SolreTiaDatabaseDAO {
    public static final String TAG = SolreTiaDatabaseDAO.class.getSimpleName();
    private static SolreTiaDatabaseDAO instance;
    private static boolean isInstantiated= false;
    /**
     * Later calls return the first instance and ignore the context passed in.
     */
    public static SolreTiaDatabaseDAO getInstance(Context context) {
        if(!isInstantiated){
            isInstantiated = true;
            instance = new SolreTiaDatabaseDAO(context);
        }
        return instance;
    }
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        solreTiaDatabaseHelper.close();
        SolreTiaLog.getInstance().toFile(null,TAG + " finalize has been called." ,"INFO");
    }
    /**
     * close db helper
     */
    public void close() {
        solreTiaDatabaseHelper.close();
        SolreTiaLog.getInstance().toFile(null,TAG + " close() has been called." ,"INFO");
    }
    private SolreTiaDatabaseHelper solreTiaDatabaseHelper;
    private SQLiteDatabase writableDatabase;
    private SQLiteDatabase readableDatabase;
    private SolreTiaDatabaseDAO(Context context) {
        this.solreTiaDatabaseHelper = new SolreTiaDatabaseHelper(context);
    }
    /**
     * Returns the new row id, or -1 when the insert fails. The -1 comes either from
     * SQLiteDatabase.insert, for example on a duplicate order id under the UNIQUE column, or from
     * the catch.
     */
    public long insertNewOrder(ContentValues contentValues) {
        try{
            SolreTiaLog.getInstance().writeToConsole(TAG, " inserting new order "+contentValues.getAsLong(SolreTiaDatabaseContract.ORDER_RESPONSE_TABLE_ORDER_ID));
            long result = solreTiaDatabaseHelper.getWritableDatabase().insert(SolreTiaDatabaseContract.ORDER_RESPONSE_TABLE,null,contentValues);
            SolreTiaLog.getInstance().toFile(null,TAG + " inserting new order "+contentValues.getAsLong(SolreTiaDatabaseContract.ORDER_RESPONSE_TABLE_ORDER_ID)+ ", and DB returns:"+result,"INFO");
            return result;
        }catch(Exception e){
            SolreTiaLog.getInstance().writeToConsole(TAG, " inserting new order, EXCEPTION: "+e.getMessage());
            return -1;
        }
    }
    public boolean dbContainsOrder(final long id){

        // An id of -1 is answered as absent without touching the database.
        if(id==-1){
            return false;
        }
        SolreTiaLog.getInstance().writeToConsole(TAG," dbContainsOrder checking for order "+id);
        boolean flag = false;
        // Any exception during the query is logged and the order is reported as absent, so callers
        // treat an unreadable database like a new order.
        try{
            Cursor c = solreTiaDatabaseHelper.getReadableDatabase()
                    .rawQuery(SolreTiaDatabaseContract.GET_BY_ORDER_ID,new String[]{String.valueOf(id)});
            // With the UNIQUE order id column, the count here is 0 or 1.
            if(c.getCount()>0){
                flag = true;
            }
            c.close();
        }catch(Exception e){
            SolreTiaLog.getInstance().toFile(null,TAG + " dbContainsOrder checking for order "+id+", EXCEPTION: "+e.getMessage()
                    ,"INFO");
        }
        SolreTiaLog.getInstance().toFile(null,TAG + " dbContainsOrder checking for order "+id+", and it's "+(flag?"true":"false")
                ,"INFO");
        return flag;
    }
    /**
     * Runs the same lookup as dbContainsOrder, on the helper's readable database. Any exception is
     * logged and reported as false.
     */
    public boolean purgeDB(long id){
        SolreTiaLog.getInstance().writeToConsole(TAG," dbContainsOrder checking for order "+id);
        boolean result = false;
        try{
            Cursor c = solreTiaDatabaseHelper.getReadableDatabase()
                    .rawQuery(SolreTiaDatabaseContract.GET_BY_ORDER_ID,new String[]{String.valueOf(id)});
            if(c.getCount()>0){
                result = true;
            }
            c.close();
        }catch(Exception e){
            SolreTiaLog.getInstance().writeToConsole(TAG," dbContainsOrder checking for order "+id+" ,EXCEPTION: "+e.getMessage());
        }
        return result;
    }

}
