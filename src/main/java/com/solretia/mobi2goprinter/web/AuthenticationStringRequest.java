/*
 * A Volley string request that sends a caller-supplied JSON text body with headers built from the
 * stored encoded credentials and context. The body is encoded as UTF-8. If that fails, the error
 * is reported to Raygun and the platform default charset is used; the reply is delivered as a
 * plain string.
 */
package com.solretia.mobi2goprinter.web;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

public class AuthenticationStringRequest extends StringRequest {
	private String base64EncodedPasswordCombination = "";
	private String bodyText = "";
	private Context context;

	/**
	 * jsonBodyText becomes the request body; setBodyText can replace it until Volley calls
	 * getBody.
	 */
	public AuthenticationStringRequest(int method, String url, String jsonBodyText, Response.Listener<String> listener, Response.ErrorListener errorListener, String base64EncodedPasswordCombination, Context context) {
		super(method, url, listener, errorListener);

		this.base64EncodedPasswordCombination = base64EncodedPasswordCombination;
		this.context = context;
		bodyText = jsonBodyText;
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
			return bodyText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			RaygunClient.Send(e);
			e.printStackTrace();
			// getBytes without an argument uses the platform default charset.
			return bodyText.getBytes();
		}
	}

	public void setBodyText(String bodyText) {
		this.bodyText = bodyText;
	}


}
