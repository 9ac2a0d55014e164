package com.lanmetra.util.urlresolver;

import android.net.Uri;

/**
 * Receives the URL a UrlResolver ended at (null when it could not be reached).
 */
public interface UrlResolverCallback {
    void onUrlResolved(Uri uri);
}
