package com.lanmetra.util;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;

/**
 * What a screen offers to share (JSON "actionSheet"): a title, a text and a link.
 */
public class SharingData {
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Expose public String title;
    @Expose public String text;
    @Expose public String url;

    public SharingData() {
    }

    /**
     * Whether there is anything to share.
     */
    public boolean isAvailable() {
        return StringUtil.hasText(text) || StringUtil.hasText(url);
    }

    /**
     * A plain-text send intent: the title as subject, the text followed by the link as body.
     */
    public Intent getShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (StringUtil.hasText(title)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        StringBuilder body = new StringBuilder();
        if (StringUtil.hasText(text)) body.append(text);
        if (StringUtil.hasText(url)) {
            if (body.length() > 0) body.append('\n');
            body.append(url);
        }
        intent.putExtra(Intent.EXTRA_TEXT, body.toString());
        return intent;
    }

    public static String toJson(SharingData data) {
        return data != null ? gson.toJson(data) : null;
    }

    /**
     * Null for null or unreadable JSON.
     */
    public static SharingData fromJson(String json) {
        if (json == null) return null;
        try {
            return gson.fromJson(json, SharingData.class);
        } catch (JsonParseException e) {
            Log.w("SharingData", "Invalid sharing data: " + e.getMessage());
            return null;
        }
    }
}
