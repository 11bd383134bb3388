/*
 * Opens /dev/ttyS1 at 115200 baud once, at construction. If that throws IOException, the port
 * stays null, and getSerialPort returns null for this session; close also leaves it null.
 */
package com.solretia.citaq_v8;

import android_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;

/**
 * Holds the serial port connection to the printer.
 *
 */
public class PrinterSession {

	private SerialPort mSerialPort = null;

	public PrinterSession() {
		try {
			mSerialPort = new SerialPort(new File("/dev/ttyS1"), 115200, 0, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if(mSerialPort != null) {
			mSerialPort.close();
			mSerialPort = null;
		}
	}

	public SerialPort getSerialPort() {
		return mSerialPort;
	}

}
