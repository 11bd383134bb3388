/*
 * A Volley JSON-object request whose headers come from the stored encoded credentials. Because
 * getBody is overridden, the body sent is the text set through setBodyText, not the JSON object
 * passed to the constructor. The body is encoded as UTF-8 and labelled as JSON. If encoding fails,
 * the error is reported to Raygun and the platform default charset is used instead.
 */
package com.solretia.mobi2goprinter.web;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONObject;

public class AuthenticationJSONObjectRequest extends JsonObjectRequest {
	private final String TAG = AuthenticationJSONObjectRequest.class.getSimpleName();

	private String base64EncodedPasswordCombination = "";
	/**
	 * Stays empty until setBodyText is called, so a request sent without that call carries an
	 * empty body.
	 */
	private String bodyText = "";
	private Context context;

	public AuthenticationJSONObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, String base64EncodedPasswordCombination, Context context) {
		super(method, url, jsonRequest, listener, errorListener);

		this.base64EncodedPasswordCombination = base64EncodedPasswordCombination;
		this.context = context;
	}


	/**
	 * Uses the parent's choice of HTTP method and leaves the credential string empty and the
	 * context null, so getHeaders works from those initial values.
	 */
	public AuthenticationJSONObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, jsonRequest, listener, errorListener);

	}


	@Override
	public String getBodyContentType() {
		return "application/json; charset=UTF-8";
	}


	@Override
	public Map getHeaders() throws AuthFailureError {
		// use the captured authentication information to create the auth headers
		return SolreTiaHelperUtils.getInstance(context).getAuthHeaders( base64EncodedPasswordCombination);
	}


	@Override
	public byte[] getBody() {
		try {
			SolreTiaLog.getInstance().writeToConsole(TAG, "GET BODy"+bodyText);
			return bodyText.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			SolreTiaLog.getInstance().writeToConsole(TAG, " GET BODy EXCEPTION");
			RaygunClient.Send(e);
			e.printStackTrace();
			return bodyText.getBytes();
		}
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}


}
