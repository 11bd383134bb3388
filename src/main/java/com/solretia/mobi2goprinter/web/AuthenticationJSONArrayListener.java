/*
 * Adapts Volley's untyped response callback to a JSON array: onResponse re-parses the response's
 * string form and hands the result to onJSONArrayResponse, which subclasses override.
 */
package com.solretia.mobi2goprinter.web;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class AuthenticationJSONArrayListener implements Response.Listener {
	
	

	@Override
	public void onResponse(Object response) {
		try {
			onJSONArrayResponse( (new JSONArray(response.toString())) );
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public void onJSONArrayResponse(JSONArray jsonArray){
		//Implement this event with the override
	}
}
