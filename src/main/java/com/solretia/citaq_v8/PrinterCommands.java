/*
 * Holds the raw byte sequences that Printer queues through PrintUtil. A start tag such as "b" or
 * "h1" queues its BEGIN arrays, and the matching end tag queues its END arrays. CUT_PAPER closes
 * every parsed docket and every bitmap print, and FLUSH ends a successful parse. Each field is a
 * public, non-final static array, so all callers share one object, and any change to its bytes or
 * any reassignment is seen by all later sends.
 */
package com.solretia.citaq_v8;

public class PrinterCommands {

public static byte[] TRANSMIT_ID = new byte[] { 0x1d, 0x49, 0x68 };

	public static byte[] CUT_PAPER = new byte[] { 0x1D, 0x56, 0x42, 0x00 };
	public static byte[] FLUSH = new byte[] { 0x0A };

	public static byte[] INVERT_PRINT_COLOUR = new byte[] { 0x1d, 0x42, 0x01 };
	public static byte[] DE_INVERT_PRINT_COLOUR = new byte[] { 0x1d, 0x42, 0x00};

	public static byte[] BEGIN_BOLD_TEXT = new byte[] { 0x1b, 0x45, 0x01};
	public static byte[] END_BOLD_TEXT = new byte[] { 0x1b,0x45, 0x00};

	public static byte[] BEGIN_UNDERLINE_TEXT = new byte[] { 0x1b, 0x2d, 0x02};
	public static byte[] END_UNDERLINE_TEXT = new byte[] { 0x1b, 0x2d, 0x00};

	public static byte[] BEGIN_MULTI_HIGH_TEXT = new byte[] { 0x1b, 0x21, 0x10};
	/**
	 * END_MULTI_HIGH_TEXT and END_MULTI_WIDE_TEXT are equal byte for byte. Printer sends both for
	 * an h4 end tag, and sends END_MULTI_WIDE_TEXT after each of h1 to h3.
	 */
	public static byte[] END_MULTI_HIGH_TEXT = new byte[] { 0x1b, 0x21, 0x00};

	public static byte[] BEGIN_MULTI_WIDE_TEXT = new byte[] { 0x1b, 0x21, 0x20};
	public static byte[] END_MULTI_WIDE_TEXT = new byte[] { 0x1b, 0x21, 0x00};

	public static byte[] JUSTIFY_LEFT = new byte[] { 0x1b,0x61,0x00};
	public static byte[] JUSTIFY_CENTER = new byte[] { 0x1b, 0x61, 0x01};
	public static byte[] JUSTIFY_RIGHT = new byte[] { 0x1b, 0x61, 0x02};

	/**
	 * Same bytes as INVERT_PRINT_COLOUR and DE_INVERT_PRINT_COLOUR above, so either spelling gives
	 * the same output.
	 */
	public static byte[] INVERT_PRINT_COLOR = new byte[] { 0x1d, 0x42, 0x01 };
	public static byte[] DEINVERT_PRINT_COLOR = new byte[] { 0x1d, 0x42, 0x00 };

	public static byte[] CUT_MODE_HALF = new byte[] { 0x1D,0x56,0x01 };
	public static byte[] CUT_MODE_FULL = new byte[] { 0x1D, 0x56, 0x30 };

	public static byte[] SET_PRINTING_AREA_WIDTH = new byte[] { 0x1d, 0x57, 0x76,2};
	public static byte[] SET_PRINTING_AREA_LEFT_MARGIN = new byte[] { 0x1D, 0x4C, 0X0, 0X0};
	
	/**
	 * BEGIN_P_TEXT and END_P_TEXT hold the same three bytes, so the p start and end tags queue
	 * identical output.
	 */
	public static byte[] BEGIN_P_TEXT = new byte[] { 0x1d,0x21,0x00 };
	public static byte[] END_P_TEXT = new byte[] { 0x1d,0x21,0x00 };
	
	public static byte[] BEGIN_H1_TEXT_WIDTH = new byte[] { 0x1d,0x21,0x04 };
	public static byte[] END_H1_TEXT_WIDTH = new byte[] { 0x1d,0x21,0x00 };	
	
	public static byte[] BEGIN_H2_TEXT_WIDTH = new byte[] { 0x1d,0x21,0x05 };
	public static byte[] END_H2_TEXT_WIDTH = new byte[] { 0x1d,0x21,0x00 };	
	
	public static byte[] BEGIN_H3_TEXT_WIDTH = new byte[] { 0x1d,0x21,0x06 };
	public static byte[] END_H3_TEXT_WIDTH = new byte[] { 0x1d,0x21,0x00 };	
	
	public static byte[] BEGIN_H4_TEXT_WIDTH = new byte[] { 0x1d,0x21,0x07 };
	public static byte[] END_H4_TEXT_WIDTH = new byte[] { 0x1d,0x21,0x00 };	
				
	public static byte[] SET_CHARACTER_SPACING = new byte[] { 0x1B,0x20, 0x00 };// number  0x1B or ASCII 27
	
	public static byte[] SET_ABSOLUTE_PRINT_POSITION = new byte[] { 0x1B, 0x24, 0x6, 0x00 };
	/**
	 * As an int literal 0xFF is 255, which is outside the byte range of -128 to 127, so the cast
	 * is required; it stores -1 in each of the last two bytes.
	 */
	public static byte[] SET_RELATIVE_PRINT_POSITION = new byte[] { 0x1B, 0x5C, (byte)0XFF, (byte)0XFF };
	
	// height
	
	public static byte[] BEGIN_H1_TEXT_HEIGHT = new byte[] { 0x1d,0x21,0x03 };
	public static byte[] END_H1_TEXT_HEIGHT = new byte[] { 0x1d,0x21,0x00 };	
	
	public static byte[] BEGIN_H2_TEXT_HEIGHT = new byte[] { 0x1d,0x21,0x02 };
	public static byte[] END_H2_TEXT_HEIGHT = new byte[] { 0x1d,0x21,0x00 };	
	
	public static byte[] BEGIN_H3_TEXT_HEIGHT = new byte[] { 0x1d,0x21,0x01 };
	public static byte[] END_H3_TEXT_HEIGHT = new byte[] { 0x1d,0x21,0x00 };	
	
	/**
	 * Unlike the other heights, this begin array is equal to its end array.
	 */
	public static byte[] BEGIN_H4_TEXT_HEIGHT = new byte[] { 0x1d,0x21,0x00 };
	public static byte[] END_H4_TEXT_HEIGHT = new byte[] { 0x1d,0x21,0x00 };	
	
	public static byte[] LOCALE_UK = new byte[] { 0x1B,0x52,0x03};
	public static byte[] CHARACTER_SET_PC437 = new byte[]{ 0x1B, 0x74, 0x00 };
	public static byte[] CHARACTER_SET_WPC1252 = new byte[]{ 0x1B, 0x74, 0x16 };
	public static byte[] CHARACTER_SET_PC858 = new byte[]{ 0x1B, 0x74, 0x12 };
	
}
