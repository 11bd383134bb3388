/*
 * A Volley request that sends a JSON object body with authentication headers but parses the reply
 * as a JSON array. getHeaders builds headers from the stored encoded credentials and context, and
 * can add a version header. parseNetworkResponse decodes the bytes into a JSONArray. That array
 * reaches an AuthenticationJSONArrayListener, which re-parses its string form.
 */
package com.solretia.mobi2goprinter.web;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationJSONArrayRequest extends JsonObjectRequest {
	   private String base64EncodedPasswordCombination = "";
	   private boolean addExtraHeaderForOnVerraPayload = false;
	   private Context context;


	/**
	 * Credential-free form: the credential string stays empty and the context stays null.
	 */
	public AuthenticationJSONArrayRequest(int method, String url, JSONObject jsonRequest, AuthenticationJSONArrayListener listener, Response.ErrorListener errorListener) {
	      super(url, jsonRequest, listener, errorListener); 

	   }


	   public AuthenticationJSONArrayRequest(int method, String url, JSONObject jsonRequest, AuthenticationJSONArrayListener listener, Response.ErrorListener errorListener, String base64EncodedPasswordCombination, Context context) {
	      super(method, url, jsonRequest, listener, errorListener);
	      this.base64EncodedPasswordCombination = base64EncodedPasswordCombination;
		   this.context = context;
	   }

	/**
	 * Same as the previous constructor, plus a flag that makes getHeaders add an ACCEPT-VERSION
	 * header.
	 */
	public AuthenticationJSONArrayRequest(int method, String url, JSONObject jsonRequest, AuthenticationJSONArrayListener listener, Response.ErrorListener errorListener, String base64EncodedPasswordCombination, boolean addExtraHeaderForOnVerraPayload, Context context) {
		super(method, url, jsonRequest, listener, errorListener);
		this.base64EncodedPasswordCombination = base64EncodedPasswordCombination;
		this.addExtraHeaderForOnVerraPayload = addExtraHeaderForOnVerraPayload;
		this.context = context;
	}


	   @Override
	   public Map getHeaders() throws AuthFailureError {
	      // use the captured authentication information to create the auth headers
	      Map headers = SolreTiaHelperUtils.getInstance(context).getAuthHeaders( base64EncodedPasswordCombination);
			// Only requests built with this flag set get the extra version header; the other
			// constructors leave it false.
			if (addExtraHeaderForOnVerraPayload){
				headers.put("ACCEPT-VERSION", "1.0.0");
			}
	      return headers;
	   }
	   
	   @Override
	    protected Response parseNetworkResponse(NetworkResponse response) {
	        // The charset comes from the response's Content-Type header. An unsupported charset,
	        // or a body that is not a JSON array, becomes a ParseError, which Volley delivers to
	        // the error listener instead of the listener.
	        try {
	             String jsonString =
	            new String(response.data,
			             HttpHeaderParser.parseCharset(response.headers));
	             return Response.success(new JSONArray(jsonString),
			             HttpHeaderParser.parseCacheHeaders(response));
	        } catch (UnsupportedEncodingException e) {
	             return Response.error(new ParseError(e));
	        } catch (JSONException je) {
	             return Response.error(new ParseError(je));
	        } 
	    }

}
