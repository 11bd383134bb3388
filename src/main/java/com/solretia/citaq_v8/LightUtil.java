/*
 * Switches two LEDs by writing the text "1" or "0" into fixed GPIO value files under
 * /sys/class/gpio. It reads the same file back first, so a write is made only when the current
 * value differs from the wanted one. All members are static, so no instance is needed.
 */
package com.solretia.citaq_v8;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * use the controller LED Light
 *
 */
public class LightUtil extends Activity {

	private static String RedLightFileName = "/sys/class/gpio/gpio190/value";
	private static String BlueLightFileName = "/sys/class/gpio/gpio172/value";

	/**
	 * Returns 1 once the bytes are written and flushed, and 0 on any exception; the string goes
	 * out unchanged in the default charset.
	 */
	public static int TurnRedLedOnoff(String onff) {
		int ret = 0;
		File f_red_led = new File(RedLightFileName);
		OutputStream outRed = null;
		byte[] b = onff.getBytes();
		try {
			outRed = new FileOutputStream(f_red_led);
			outRed.write(b);
			outRed.flush();
			ret = 1;
		} catch (Exception e) {
			e.printStackTrace();
			ret = 0;
		} finally {
			try {
				// If opening the file failed, outRed is still null; the exception thrown here is
				// caught, and ret stays 0.
				outRed.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	public static int TurnBlueLedOnoff(String onff) {
		int ret = 0;
		File f_blue_led = new File(BlueLightFileName);
		OutputStream outBlue = null;
		byte[] b = onff.getBytes();
		try {
			outBlue = new FileOutputStream(f_blue_led);
			outBlue.write(b);
			outBlue.flush();
			ret = 1;
		} catch (Exception e) {
			e.printStackTrace();
			ret = 0;
		} finally {
			try {
				outBlue.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	public static String isLightOn(String fileName) {
		String str = "";
		File f_led = new File(fileName);
		try {
			FileInputStream inputStream = new FileInputStream(f_led);
			byte[] bytes = new byte[1024];
			ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
			int count;
			while ((count = inputStream.read(bytes)) != -1) {
				arrayOutputStream.write(bytes, 0, count);
			}
			inputStream.close();
			arrayOutputStream.close();
			str = new String(arrayOutputStream.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
	
	public static void trunOnRedRight(boolean isOn) {
		if (isOn) {
			// A value file holding "1\n" skips this write. An empty string from a failed isLightOn
			// matches neither "0" nor "1", so nothing is written; the blue method below follows
			// the same rules.
			if (isLightOn(RedLightFileName).contains("0")) {
				TurnRedLedOnoff("1");
			}
		} else {
			if (isLightOn(RedLightFileName).contains("1")) {
				TurnRedLedOnoff("0");
			}
		}
	}

	public static void trunOnBlueRight(boolean isOn) {
		if (isOn) {
			if (isLightOn(BlueLightFileName).contains("0")) {
				TurnBlueLedOnoff("1");
			}
		} else {
			if (isLightOn(BlueLightFileName).contains("1")) {
				TurnBlueLedOnoff("0");
			}
		}
	}
	
	
}
