package com.lanmetra.util.http;

/**
 * How AsyncHttpDownloader makes one request.
 */
public class HttpConnectionOptions {
    public String method = "GET";
    public boolean follow3xxRedirects = true;
    /** Content-Type of the body; both are sent only when body is set. */
    public String contentType;
    public byte[] body;
    /** Responses may come from (and go to) the HTTP cache; when the request fails, the cached copy is served. */
    public boolean useCache;
    /** Set by callers that chose a cache policy (useCache / forceRefresh) themselves. */
    public boolean cachePolicySet;
    /** Asks the server again ("Cache-Control: max-age=0", with the cached ETag) and stores the answer. */
    public boolean forceRefresh;
    /** One more attempt after an IOException. */
    public boolean allowRetry = true;
}
