package com.solretia.citaq_v8;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * The only path from Printer to the printer: writes ESC/POS bytes to the serial port of the
 * current PrinterSession. Bytes are written through at once, so a session that a watchdog closes
 * mid-docket loses only what follows, and callers that never flush still print.
 */
public class PrintUtil {

	private static final String TAG = PrintUtil.class.getSimpleName();

	/** Width of the printing area in dots (see PrinterCommands.SET_PRINTING_AREA_WIDTH). */
	private static final int MAX_IMAGE_WIDTH = 576;

	/** Text is sent in the printer's Windows-1252 table (PrinterCommands.CHARACTER_SET_WPC1252). */
	private static final Charset PRINTER_CHARSET = Charset.forName("windows-1252");

	private static PrinterSession printerSession;

	public static synchronized void setPrinterSession(PrinterSession session) {
		printerSession = session;
	}

	public static synchronized void addString(String text) {
		addBytes(text.getBytes(PRINTER_CHARSET));
	}

	public static synchronized void addBytes(byte[] bytes) {
		OutputStream out = getOutputStream();
		if (out == null) return;
		try {
			out.write(bytes);
		} catch (IOException e) {
			Log.e(TAG, "addBytes failed " + e.getMessage());
		}
	}

	/**
	 * Prints the bitmap as a GS v 0 raster image: one bit a dot, dark dots set, scaled down to
	 * the printing area when wider.
	 */
	public static synchronized void printPicture(Bitmap bitmap) {
		if (bitmap == null) return;
		if (bitmap.getWidth() > MAX_IMAGE_WIDTH) {
			int height = bitmap.getHeight() * MAX_IMAGE_WIDTH / bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap, MAX_IMAGE_WIDTH, Math.max(height, 1), true);
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int rowBytes = (width + 7) / 8;
		byte[] image = new byte[8 + rowBytes * height];
		image[0] = 0x1D;
		image[1] = 0x76;
		image[2] = 0x30;
		image[3] = 0x00;
		image[4] = (byte) (rowBytes & 0xFF);
		image[5] = (byte) (rowBytes >> 8);
		image[6] = (byte) (height & 0xFF);
		image[7] = (byte) (height >> 8);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixel = bitmap.getPixel(x, y);
				int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
				if (Color.alpha(pixel) > 127 && luminance < 128) {
					image[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
		}
		addBytes(image);
	}

	public static synchronized void flush() {
		OutputStream out = getOutputStream();
		if (out == null) return;
		try {
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "flush failed " + e.getMessage());
		}
	}

	/**
	 * Printer(Context) users set no session, so one is opened on first use. A closed session
	 * has no serial port, and then nothing is written.
	 */
	private static OutputStream getOutputStream() {
		if (printerSession == null) {
			printerSession = new PrinterSession();
		}
		if (printerSession.getSerialPort() == null) {
			Log.e(TAG, "no serial port, nothing printed");
			return null;
		}
		return printerSession.getSerialPort().getOutputStream();
	}
}
