/*
 * Holds the extra data for browser content: sharing data, an explicit content URL, and a sapid
 * value. When no URL is set, the content URL comes from the feed source. Only sapId is added to
 * the parcel, written and read after the superclass data.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;

import java.net.URL;

/**
 * Content handler for browser content
 *
 */
public class BrowserContentHandler extends ContentHandler
{
	@Expose(serialize=false)
	@SerializedName("actionSheet")
	public SharingData sharingData = null;
	
	@Expose()
	public URL contentUrl = null;
	
	@Expose()
	@SerializedName("sapid")
	public String sapId = null;
		
	/**
	 * The fallback parses the feed source on every call and does not store the result in
	 * contentUrl.
	 */
	public URL getContentUrl()
	{
		return contentUrl != null ? contentUrl : StringUtil.parseUrl("ActionHandler", getFeedSource());
	}
	
	public static final Parcelable.Creator<ContentHandler> CREATOR = new ContentHandler.ContentHandlerCreator();

	@Override
	public void readFromParcel(Parcel in)
	{
		// The read order must match writeToParcel: superclass data first, then sapId.
		super.readFromParcel(in);
		sapId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(sapId);
	}
}
