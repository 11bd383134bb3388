/*
 * Keeps one lazily made instance that appends lines to SolreTiaPrinter_log.txt on external storage
 * and echoes them to logcat. toFile adds a UTC timestamp and a type prefix, write logs the bare
 * message, and getLogFileContents reads back a range of lines. toFile and getLogFileContents lock
 * the instance, while write and LogThrasher reach logToFile without the lock. LogThrasher appends
 * numbered copies of a fixed line in an endless background loop.
 */
package com.solretia.mobi2goprinter.solretia;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes log messages to a file on external storage and to the console.
 *
 */
public class SolreTiaLog {

	private final String TAG;
	private static SolreTiaLog solreTiaLog;
	/**
	 * getInstance is synchronized, so this flag is checked and set under the lock and only one
	 * instance is built.
	 */
	private static boolean isInstantiated = false;
	private File logFile;
	/**
	 * The cap is checked before each append, so the file can pass it by one entry. For example, at
	 * 499,990 bytes a 100-byte entry leaves 500,090 bytes, and the next append empties the file
	 * first.
	 */
	private Long FILE_MAX_BYTES = 500000L;
	
	private SimpleDateFormat dateFormat;

	private SolreTiaLog() {
		TAG = this.getClass().getSimpleName();
		createFile();
		DateFormat dateFormat2 = DateFormat.getDateTimeInstance();
		dateFormat2.format(new Date());
		dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		// Timestamps use UTC whatever the device time zone is.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	public static synchronized SolreTiaLog getInstance() {
		if (!isInstantiated) {
			solreTiaLog = new SolreTiaLog();
			isInstantiated = true;
		}
		return solreTiaLog;
	}
	
	
	
	public void writeToConsole(String tag, String message) 
	{
		Log.v(tag, message);
	}
	
	
	public synchronized void toFile(Context context, String message, String messageType) 
	{
		// Each entry is date stamped.
		String messageContents = "[" + dateFormat.format(new Date().getTime()) + "]  " + "SolreTia.PrinterTablet" + "." + messageType + " " + message;
		
		logToFile(messageContents);
		
		writeToConsole("SolreTia.PrinterTablet", messageContents);

	}

	private File createFile()
	{
		File root = Environment.getExternalStorageDirectory();
		// If createNewFile fails, the path is still kept, and the FileOutputStream in logToFile
		// creates a missing file on its own.
		logFile = new File(root.getAbsolutePath() + "/SolreTiaPrinter_log.txt");
		// Create the file, if it doesn't exist.
		if (!logFile.exists()) {

			try {

				logFile.createNewFile();


			} catch (IOException e) {

				e.printStackTrace();

			}

		}
		return logFile;
	}

	private void logToFile(String logMessage)
	{
		try {
			FileOutputStream f = new FileOutputStream(logFile,true);
				
			writeToConsole(TAG, "logFile.length() "+logFile.length());
			if(logFile.length()>FILE_MAX_BYTES) // If the file is bigger than the cap, empty the file.
			{
				f.close();
				// Reopening without append cuts the file to zero length, so the whole log is
				// dropped and this message becomes its first line.
				f = new FileOutputStream(logFile,false);
			}
			
			// Add the message to the end of the file.
			PrintWriter pw = new PrintWriter(f);
			pw.append(logMessage + "\n");
			pw.flush();
			pw.close();
			f.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * For the socket "log" command: the file's lines from start up to, not including, end,
	 * counted from 0; an end of -1 reads to the end. Synchronized with toFile, so no half-written
	 * entry is read.
	 */
	public synchronized String getLogFileContents(int start, int end)
	{
		StringBuilder contents = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new FileReader(logFile));
			String line;
			for (int i = 0; (line = reader.readLine()) != null && (end == -1 || i < end); i++) {
				if (i >= start) {
					contents.append(line).append("\n");
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return contents.toString();
	}

	public void write(String tag, String message) {
		Log.v(tag, message);
		logToFile(message);
	}

	public void thrashLog() {
		new LogThrasher().execute();
	}

	public class LogThrasher extends AsyncTask<Void, Integer, Integer> {

		private final String TAG = LogThrasher.class.getSimpleName();

		Integer counter = 0;
		String standardMessage = "[2016-12-05T05:26:25]  SolreTia.PrinterTablet.INFO E=config_download_success, class=ConfigDownloader, account_key=YOUR_ACCOUNT_KEY, device_id=0000V00000000000, deviceId=0000V00000000000";

		@Override
		protected Integer doInBackground(Void... params) {

			// The loop has no exit, so the task runs until the process ends; every tenth entry is
			// reported to onProgressUpdate.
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

}
