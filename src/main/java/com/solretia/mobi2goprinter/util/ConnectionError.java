package com.solretia.mobi2goprinter.util;

/**
 * Holds a raw message, a numeric code and user-facing text. The user-facing text can only be set
 * through the full constructor.
 */
public class ConnectionError
{
	/**
	 * The Volley Message
	 */
	private String errorMessage;

	/**
	 * The errors code
	 */
	private int errorCode;

	/**
	 * User friendly Error Message - To show to user
	 */
	private String userFriendlyErrorMessage;

	public ConnectionError()
	{
		/*Init*/
		errorMessage = "Not Set";
		// -99 is the same code retrieveError gives unknown errors. This constructor leaves the
		// user-facing text null.
		errorCode = -99;
	}

	/**
	 * @param errorMessage             - The Volley Message
	 * @param errorCode                - The errors code
	 * @param userFriendlyErrorMessage - User friendly Error Message - To show to user
	 */
	public ConnectionError(final String errorMessage, final int errorCode, final String userFriendlyErrorMessage)
	{
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		this.userFriendlyErrorMessage = userFriendlyErrorMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getUserFriendlyErrorMessage()
	{
		return userFriendlyErrorMessage;
	}

	public void setErrorMessage(final String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(final int errorCode)
	{
		this.errorCode = errorCode;
	}
}
