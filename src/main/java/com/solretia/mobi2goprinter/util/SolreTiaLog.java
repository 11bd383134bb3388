package com.solretia.mobi2goprinter.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Lazily created singleton that writes each message to logcat and to a file on external storage.
 */
public class SolreTiaLog {

  private static boolean isInstantiated = false;
  private static SolreTiaLog solreTiaLog;

  public static SolreTiaLog getInstance() {
    if(!isInstantiated){
      solreTiaLog = new SolreTiaLog();
      isInstantiated = true;
    }
    return solreTiaLog;
  }

  /**
   * Writes numbered copies of a fixed message without end. It reports progress to logcat on every
   * tenth write.
   */
  public class LogThrasher extends AsyncTask<Void, Integer, Integer> {

    private final String TAG = LogThrasher.class.getSimpleName();

    Integer counter = 0;
    String standardMessage = "[2016-12-05T05:26:25]  SolreTia.PrinterTablet.INFO E=config_download_success, class=ConfigDownloader, account_key=YOUR_ACCOUNT_KEY, device_id=0000V00000000000, deviceId=0000V00000000000";

    @Override
    protected Integer doInBackground(Void... urls) {

      while(true) {
        counter++;
        logToFile(counter + " - " + standardMessage);
        if(counter%10 == 0) {
          publishProgress(counter);
        }
      }
    }

    protected void onProgressUpdate(Integer... progress) {
      Log.d(TAG, "Message num " + progress[0]);
    }

    protected void onPostExecute(Long result) {

    }
  }

  private File logFile;

  private SolreTiaLog(){}

  public void write(String TAG, String message) {
    Log.v(TAG, message);
    logToFile(message);
  }

  /**
   * Creates the file at the external storage root. The reference is kept, so later writes reuse
   * it.
   */
  private File createFile() throws IOException {
    File dir = Environment.getExternalStorageDirectory();
    logFile = new File(dir.getAbsolutePath() + "/SolreTiaPrinter_log.txt");
    if (!logFile.exists()) {
      logFile.createNewFile();
    }
    return logFile;
  }

  /**
   * Opens and closes a new stream for every message. IO errors are printed and otherwise ignored.
   */
  private void logToFile(String logMessage){
    try {
      // The log file is created on first use
      FileOutputStream fileOutputStream = new FileOutputStream(getLogFile() != null ? getLogFile() : createFile());
      PrintWriter printWriter = new PrintWriter(fileOutputStream);
      printWriter.println(logMessage);
      printWriter.flush();
      printWriter.close();
      fileOutputStream.close();

    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  private File getLogFile() {
    return logFile;
  }

  public void thrashLog() {
    new LogThrasher().execute();
  }
}
