package com.solretia.citaq_v8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns docket markup into printer command bytes and text, all sent through PrintUtil.
 */
public class Printer {

	Context context;
	private static final String TAG = Printer.class.getSimpleName();

	private String status = "normal";
	private static final String ns = null;

	/**
	 * Can only be instantiated from within the Android application
	 */
	public Printer(Context context) {
		// Only this constructor sets context, and the m2gLogo tag needs it to load the bitmap
		// resource.
		this.context = context;
	}

	/**
	 * Can be instantiated from within the controller, without a context.
	 */
	public Printer(PrinterSession session) {
		// context stays null here.
		PrintUtil.setPrinterSession(session);
	}

	public void printString(String string) {
		PrintUtil.addString(string);
	}

	/**
	 * Prints the docket command to the printer in its current state.
	 * Docket commands have the following characteristics:
	 *  - No root tag is required
	 *  - Nested tags are allowed
	 * 
	 * See specific methods for additional documentation.
	 * 
	 * @param docketContents
	 */
	public void printDocket(String docketContents) {

		Log.d(TAG, "printDocket "+docketContents);

		// Content without markup is wrapped in a root tag; markup is parsed as it is.
		if(!docketContents.startsWith("<")) {
			docketContents = "<left>"+docketContents+"</left>";
		}

		parseString(docketContents);

	}

	/**
	 * Prints the bitmap, then cuts the paper.
	 * bitmap must be small enough to fit on the dockets page, but there are
	 * no other restrictions to size.
	 * @param img
	 */
	public void printBitmap(Bitmap img)
	{
		PrintUtil.printPicture(img);

		PrintUtil.addBytes(PrinterCommands.CUT_PAPER);
	}

	/**
	 * Set the locale to override the default. Supported locales are:
	 * LOCALE_UK, CHARACTER_SET_WPC1252.
	 * (To support the Euro, set the character set to 1252).
	 */
	public void setLocale(byte[] locale) {
		PrintUtil.addBytes(locale);
	}

	/**
	 * Tidy up the string for parsing to be valid XML.
	 */
	public static String sanitizeStringForXML(String toPrintHTML)	{

		String outString = toPrintHTML;

		// An ampersand that starts no entity and a less-than that starts no tag are text, so they
		// are escaped and print as they are.
		outString = outString.replaceAll("&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;");
		outString = outString.replaceAll("<(?![/a-zA-Z!?])", "&lt;");

		// Wrapping £ in <b> adds markup, so this must run before parsing, not on text that is sent
		// straight to the printer.
		outString = outString.replaceAll("£","<b>"+"£"+"</b>"); // String replace all uses regular expressions internally
		outString = outString.replaceAll("£","<b>"+"£"+"</b>");
		outString = outString.replaceAll("€","EUR ");
		outString = outString.replaceAll("€","EUR ");

		Log.d(TAG, "sanitizeStringForXML " + outString);

		return outString;
	}

	/**
	 * Parses the markup and sends the matching printer commands and text to the printer,
	 * then cuts the paper. On a parse error the raw string and the error are printed.
	 * 
	 * @param toPrintHTML
	 */
	public void parseString(String toPrintHTML) {
		// The status is reset on every parse, so getStatus only covers the latest docket.
		status = "PARSING BEGUN \n";
		Log.d(TAG, "PARSING BEGUN \n");

		String parserString = Printer.sanitizeStringForXML(toPrintHTML);

		try {
			XmlPullParserFactory factory;
			factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp;
			xpp = factory.newPullParser();

			xpp.setInput(new StringReader (parserString));
			int eventType;
			eventType = xpp.getEventType();

			// The first event is START_DOCUMENT, which matches no branch and is skipped.
			do {
				if (eventType == XmlPullParser.START_TAG) {
					parseStartTag(xpp.getName());

					status += "Start tag " + xpp.getName() + "\n";
				} else if(eventType == XmlPullParser.END_TAG) {
					parseEndTag(xpp.getName());

					status += "End tag " + xpp.getName() + "\n";
				} else if(eventType == XmlPullParser.TEXT) {

					status += "Text " + sanitizeStringForXML(xpp.getText()) + "\n";
					// The raw text is printed. The sanitized copy above is only used for the
					// status log.
					PrintUtil.addString(xpp.getText());
				}
				eventType = xpp.next();
			}
			while (eventType != XmlPullParser.END_DOCUMENT);
			// The line feed is only sent when the whole document parsed.
			PrintUtil.addBytes(PrinterCommands.FLUSH);
		} catch (Exception e) {
			Log.d(TAG, " exception "+e.getMessage());
			// On failure, the sanitized input and every stack frame are printed on the paper. The
			// paper is cut here and again below.
			PrintUtil.addString(parserString+"\n");
			for(int i=0;i<e.getStackTrace().length;i++) {
				PrintUtil.addString(e.getMessage()+"\n"+e.getStackTrace()[i].toString()+" "+e.getStackTrace()[i].getLineNumber()+"\n");
				status += parserString+" "+e.getMessage()+"\n"+e.getStackTrace()[i].toString()+" "+e.getStackTrace()[i].getLineNumber()+"\n";	
			}
			PrintUtil.addBytes(PrinterCommands.CUT_PAPER);
			e.printStackTrace();
		}
		PrintUtil.addBytes(PrinterCommands.CUT_PAPER);
		status += "PARSING COMPLETE ";

		Log.d(TAG, status);
	}

	/**
	 * Tag names are case-sensitive. Unknown tags send nothing.
	 */
	public void parseStartTag(String tagName) {

		switch(tagName) {

		// Biggest size.
		case "h1":
			PrintUtil.addBytes(PrinterCommands.BEGIN_H1_TEXT_HEIGHT);
			PrintUtil.addBytes(PrinterCommands.BEGIN_MULTI_WIDE_TEXT);
			break;

		case "h2":
			PrintUtil.addBytes(PrinterCommands.BEGIN_H2_TEXT_HEIGHT);
			PrintUtil.addBytes(PrinterCommands.BEGIN_MULTI_WIDE_TEXT);
			// Only h2 also moves the print position.
			PrintUtil.addBytes(PrinterCommands.SET_RELATIVE_PRINT_POSITION);
			break;

		case "h3":
			PrintUtil.addBytes(PrinterCommands.BEGIN_H3_TEXT_HEIGHT);
			PrintUtil.addBytes(PrinterCommands.BEGIN_MULTI_WIDE_TEXT);
			break;

		case "h4":
			PrintUtil.addBytes(PrinterCommands.BEGIN_MULTI_HIGH_TEXT);
			PrintUtil.addBytes(PrinterCommands.BEGIN_MULTI_WIDE_TEXT);
			break;

		case "b":
			PrintUtil.addBytes(PrinterCommands.BEGIN_BOLD_TEXT);
			break;

		case "p":
			PrintUtil.addBytes(PrinterCommands.BEGIN_P_TEXT);
			break;

		case "ul":
			PrintUtil.addBytes(PrinterCommands.BEGIN_UNDERLINE_TEXT);
			break;

		case "left":
			PrintUtil.addBytes(PrinterCommands.JUSTIFY_LEFT);
			break;

		case "center":
			PrintUtil.addBytes(PrinterCommands.JUSTIFY_CENTER);
			break;

		case "right":
			PrintUtil.addBytes(PrinterCommands.JUSTIFY_RIGHT);
			break;

		case "m2gLogo":
			PrintUtil.printPicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.bitmap_logo));
			break;

		// No operation for items not enabled.
		default:
			break;
		}
	}

	// Useful if only formatting required.
	public void setFormatTags(String[] tags) {
		// Sends start-tag commands with no matching end. Use clearFormatTags to reset.
		for(String tag : tags) {
			parseStartTag(tag);
		}
	}

	/**
	 * Resets every mode that a start tag can set and returns to left justification.
	 */
	public void clearFormatTags() {
		
		// Print text size.
		PrintUtil.addBytes(PrinterCommands.END_P_TEXT);

		// Underline mode.
		PrintUtil.addBytes(PrinterCommands.END_UNDERLINE_TEXT);

		// Bold mode.
		PrintUtil.addBytes(PrinterCommands.END_BOLD_TEXT);

		// Print mode.
		PrintUtil.addBytes(PrinterCommands.END_H1_TEXT_HEIGHT);
		PrintUtil.addBytes(PrinterCommands.END_MULTI_WIDE_TEXT);

		// Character size.
		PrintUtil.addBytes(PrinterCommands.END_H2_TEXT_HEIGHT);
		PrintUtil.addBytes(PrinterCommands.END_MULTI_WIDE_TEXT);

		// Character size.
		PrintUtil.addBytes(PrinterCommands.END_H3_TEXT_HEIGHT);
		PrintUtil.addBytes(PrinterCommands.END_MULTI_WIDE_TEXT);

		PrintUtil.addBytes(PrinterCommands.END_MULTI_HIGH_TEXT);
		PrintUtil.addBytes(PrinterCommands.END_MULTI_WIDE_TEXT);

		// Justify Left.
		PrintUtil.addBytes(PrinterCommands.JUSTIFY_LEFT);
	}

	/**
	 * center and right end by going back to left, not to any enclosing alignment.
	 */
	public void parseEndTag(String tagName) {

		switch(tagName) {
		case "h1":
			PrintUtil.addBytes(PrinterCommands.END_H1_TEXT_HEIGHT);
			PrintUtil.addBytes(PrinterCommands.END_MULTI_WIDE_TEXT);
			break;

		case "h2":
			PrintUtil.addBytes(PrinterCommands.END_H2_TEXT_HEIGHT);
			PrintUtil.addBytes(PrinterCommands.END_MULTI_WIDE_TEXT);
			break;

		case "h3":
			PrintUtil.addBytes(PrinterCommands.END_H3_TEXT_HEIGHT);
			PrintUtil.addBytes(PrinterCommands.END_MULTI_WIDE_TEXT);
			break;

		case "h4":
			PrintUtil.addBytes(PrinterCommands.END_MULTI_HIGH_TEXT);
			PrintUtil.addBytes(PrinterCommands.END_MULTI_WIDE_TEXT);
			break;

		case "b":
			PrintUtil.addBytes(PrinterCommands.END_BOLD_TEXT);
			break;

		case "p":
			PrintUtil.addBytes(PrinterCommands.END_P_TEXT);
			break;

		case "ul":
			PrintUtil.addBytes(PrinterCommands.END_UNDERLINE_TEXT);
			break;

		case "left":
			PrintUtil.addBytes(PrinterCommands.JUSTIFY_LEFT);
			break;

		case "center":
			PrintUtil.addBytes(PrinterCommands.JUSTIFY_LEFT);
			break;

		case "right":
			PrintUtil.addBytes(PrinterCommands.JUSTIFY_LEFT);
			break;

		default:
			break;
		}
	}

	/**
	 * Unlike parseString, this also flushes PrintUtil.
	 */
	public void cutPaper() {
		PrintUtil.addBytes(PrinterCommands.CUT_PAPER);
		PrintUtil.flush();
	}

	public String getStatus() {
		return status;
	}

}
