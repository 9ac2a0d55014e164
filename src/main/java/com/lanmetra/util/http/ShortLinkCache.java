package com.lanmetra.util.http;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Short links (https deep links) that have resolved to app content.
 */
public class ShortLinkCache {
    private static final Set<String> links = Collections.synchronizedSet(new HashSet<String>());

    public static void add(String url) {
        if (url != null) {
            links.add(url);
        }
    }

    public static boolean contains(String url) {
        return url != null && links.contains(url);
    }
}
