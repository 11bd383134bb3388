package com.solretia.citaq_v8;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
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
public class PrinterLog {

	private final String TAG;
	private static PrinterLog printerLog;
	private static boolean isInstantiated = false;
	private File logFile;
	/**
	 * The cap is checked before each write. Once the file is past it, the file is emptied and only
	 * the new entry is kept, so the size can exceed the cap by one entry.
	 */
	private Long FILE_MAX_BYTES = 500000L;
	
	private SimpleDateFormat dateFormat;

	private PrinterLog() {
		TAG = this.getClass().getSimpleName();
		createFile();
		DateFormat dateFormat2 = DateFormat.getDateTimeInstance();
		dateFormat2.format(new Date());
		dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		// Timestamps are in UTC but carry no zone suffix.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Creates the single instance on the first call. The log file is created at that point.
	 */
	public static PrinterLog getInstance() {
		if (!isInstantiated) {
			printerLog = new PrinterLog();
			isInstantiated = true;
		}
		return printerLog;
	}
	
	
	
	public void writeToConsole(String tag, String message) 
	{
		Log.v(tag, message);
	}
	
	
	public void toFile(Context context, String message, String messageType) 
	{
		// Each entry is date stamped.
		String messageContents = "[" + dateFormat.format(new Date().getTime()) + "]  " + "SolreTia.PrinterTablet" + "." + messageType + " " + message;
		
		logToFile(messageContents);
		
		writeToConsole("SolreTia.PrinterTablet", messageContents);

	}

	private File createFile()
	{
		File root = Environment.getExternalStorageDirectory();
		// Fixed path at the external storage root. If the file can't be created, the error is only
		// printed.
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
			// Opened in append mode. Reopening with false below truncates the file.
			FileOutputStream f = new FileOutputStream(logFile,true);
				
			writeToConsole(TAG, "logFile.length() "+logFile.length());
			if(logFile.length()>FILE_MAX_BYTES) // If the file is bigger than the cap, empty the file.
			{
				f.close();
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

}
