/*
 * Runs privileged shell commands through one lazily created DeviceShell. Every command, including
 * the package reinstall and the automatic time and time-zone settings, goes through
 * executeCommand, which starts a root shell with su, writes the command line to its input and
 * closes the stream. Exceptions are caught and logged through SolreTiaLog, never rethrown.
 */
package com.solretia.mobi2goprinter.util;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

import java.io.DataOutputStream;

public class DeviceShell {

  private static final String TAG = DeviceShell.class.getSimpleName();
  private static boolean isInstantiated = false;
  private static DeviceShell instance;

  public static DeviceShell getInstance() {
    if (!isInstantiated) {
      instance = new DeviceShell();
      isInstantiated = true;
    }
    return instance;
  }

  private DeviceShell(){}

  public void installUpdate(String filePath){
    executeCommand("pm install -r " + filePath);
  }

  public void setAutoTimeAndTimeZone(){
    executeCommand("settings put global auto_time_zone 1");
    executeCommand("settings put global auto_time 1");
  }

  public void executeCommand(String command) {
    SolreTiaLog.getInstance().writeToConsole(TAG, "EXECUTING COMMAND " + command);
    try {

      // The trailing newline ends the command line. Success is logged as soon as the write and
      // close return, and the process's exit code and output are not read.
      Process process = Runtime.getRuntime().exec("su");
      DataOutputStream os = new DataOutputStream(process.getOutputStream());
      os.writeBytes(command + "\n");
      os.close();

      SolreTiaLog.getInstance().writeToConsole(TAG, "EXECUTING COMMAND " + command + " SUCCEEDED");

    } catch (Exception e) {
      e.printStackTrace();
      SolreTiaLog.getInstance().writeToConsole(TAG, "EXECUTING COMMAND " + command + " FAILED");
    }
  }
}
