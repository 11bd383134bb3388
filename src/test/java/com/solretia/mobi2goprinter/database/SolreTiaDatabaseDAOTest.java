/*
 * Records an order id with insertNewOrder, checks dbContainsOrder before and after, calls purgeDB,
 * then checks that a second insert of the same values returns -1.
 */
package com.solretia.mobi2goprinter.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The dedupe SocketService.processQueueItem rests on: an order id is recorded once, and is found. */
@RunWith(RobolectricTestRunner.class)
public class SolreTiaDatabaseDAOTest {

    @Test
    public void anOrderIdIsRecordedOnceAndThenSeenAsADuplicate() {
        SolreTiaDatabaseDAO dao = SolreTiaDatabaseDAO.getInstance(RuntimeEnvironment.getApplication());
        // A nanoTime id is unlikely to match a row left by an earlier run.
        long id = System.nanoTime();
        ContentValues values = new ContentValues();
        values.put("ortoid", id);

        assertFalse(dao.dbContainsOrder(id));
        // A successful insert returns a row id above zero.
        assertTrue(dao.insertNewOrder(values) > 0);
        assertTrue(dao.dbContainsOrder(id));
        assertTrue(dao.purgeDB(id));
        assertEquals(-1, dao.insertNewOrder(values));
        assertFalse(dao.dbContainsOrder(-1));
    }
}
