/*
 * Writes three marked lines to the shared log singleton and reads ranges back by line index. The
 * index of the first marked line is looked up in the full contents, so earlier writes to the log
 * do not shift the expected ranges.
 */
package com.solretia.mobi2goprinter.solretia;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lines the socket "log" command sends back: from start up to, not including, end. */
@RunWith(RobolectricTestRunner.class)
public class SolreTiaLogTest {

    @Test
    public void logFileContentsRunFromStartToBeforeEndOrToTheEndOnMinusOne() {
        SolreTiaLog log = SolreTiaLog.getInstance();
        String mark = "mark-" + System.nanoTime();
        log.write("test", mark + "-a");
        log.write("test", mark + "-b");
        log.write("test", mark + "-c");
        // An end of -1 reads to the last line. From index a, the range a+1 to a+2 yields only the
        // "-b" line.
        int a = Arrays.asList(log.getLogFileContents(0, -1).split("\n")).indexOf(mark + "-a");

        assertEquals(mark + "-b\n", log.getLogFileContents(a + 1, a + 2));
        assertEquals(mark + "-b\n" + mark + "-c\n", log.getLogFileContents(a + 1, -1));
    }
}
