/*
 * Holds the OAuth token fields that Gson maps to and from JSON keys such as access_token and
 * token_type. toJson turns the object into JSON, and loadFromJson fills this same object from JSON
 * rather than building a new one. toMap turns the serialized JSON back into a string map, and
 * toNameValuePairs turns that map into HTTP name/value pairs.
 */
package com.lanmetra.thechurchapp.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.util.HttpUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds OAuth token values
 */
public class AuthToken {
	
	@SerializedName("access_token")
	@Expose
	public String accessToken;
	@SerializedName("sap_token")
	@Expose
	public String sapToken;
	@SerializedName("Authorization")
	@Expose
	public String authorization;
	@SerializedName("token_type")
	@Expose
	public String tokenType;
	
	public AuthToken() {

	}
	
	public String toJson() {
		return new GsonBuilder().create().toJson(this);
	}
	
	public boolean loadFromJson(String json) {
		try {
			final AuthToken token = this;
		    // The InstanceCreator hands Gson this object, so parsed fields are written into it in
		    // place, and fields missing from the JSON keep their current values.
		    Gson gson = new GsonBuilder()
            .registerTypeAdapter(getClass(), new InstanceCreator<AuthToken>() {
                public AuthToken createInstance(Type type) {
                    return token;
                }
            }).create();

			AuthToken loaded = gson.fromJson(json, getClass());
			// Gson returns null for null or empty input, which gives false. Malformed JSON throws,
			// and the catch below also turns that into false.
			if (loaded != null) {
				return true;
			}
		} catch (Exception e) { }
		
		return false;
	}
	
	public List<HttpUtil.NameValuePair> toNameValuePairs() {
		List<HttpUtil.NameValuePair> nvps = new ArrayList<HttpUtil.NameValuePair>(); 
		
		Map<String,String> map = toMap();
		if (map != null) {
			for(String key : map.keySet()) {
				nvps.add(new HttpUtil.NameValuePair(key, map.get(key)));
			}
		}
		return nvps;
	}

	/**
	 * Default Gson leaves out null fields, so only tokens that are set become entries. For
	 * example, a set accessToken alone gives {access_token=...}. A HashMap has no fixed order, so
	 * the pair order is not fixed either.
	 */
	public Map<String, String> toMap() {
		String json = toJson();
		Type type = new TypeToken<HashMap<String, String>>(){}.getType();
		return new Gson().fromJson(json, type);
	}
}
