/*
 * String keys for HTTP headers and for stored session and auth values. Header names such as Etag
 * and Authorization sit next to lower-case storage keys. The constructor is private, so INSTANCE
 * is the one object of this class; all the fields are static, so that object carries no state.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * Object that contains constant values
 */
public final class Constants {
	public static final String KEY_ETAG = "Etag";
	public static final String KEY_CONTENT_TYPE = "Content-Type";
	public static final String KEY_CACHE_CONTROL = "Cache-Control";
	public static final String KEY_RESOURCE_ID = "resource_id";
	public static final String KEY_AUTHPROVIDERID = "authproviderid";
	public static final String KEY_SESSIONID = "sessionid";
	public static final String KEY_LAST_ACCESSED_AT = "last_accessed_at";
	public static final String KEY_GUEST_TOKEN = "guest_token";
	public static final String KEY_AUTHORIZATION = "Authorization";

	/**
	 * WWW-Authenticate is a standard HTTP response header; the two sap_ keys are kept next to it.
	 */
	public static final String AUTH_KEY_WWWAUTH = "WWW-Authenticate";
	public static final String AUTH_KEY_PROVIDERID = "sap_auth_provider_id";
	public static final String AUTH_KEY_LOGINIDS = "sap_login_provider_ids";
	public static final Constants INSTANCE = new Constants();

	private Constants () {}
}
