/*
 * A navigation handler that opens a web page either inside the app, in BrowserActivity with a
 * BrowserFragment, or outside it through an ACTION_VIEW intent, chosen by style. When a content
 * URI is set, it resolves relative links against the server, replaces the base request URI, and
 * lets loadData skip the download. The nested types describe callback requests in JSON (a request
 * id, a method, a callback name and typed arguments) for Gson to map. The parcel carries the base
 * data, URI, style, controls flag and full JSON, written and read in the same order.
 */
package com.lanmetra.thechurchapp.handlers.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;

import java.util.List;

public class BrowserHandler extends NavigationHandler
{
	public static final String JSON_VALUE = "browser";
	public static final String CALLBACK_SCHEME = JSON_VALUE;
	
	public static final String CALLBACK_HOST = "callback";
	
	private static final String TAG = "BrowserHandler";
	
	public enum BrowserStyle
	{
		@SerializedName("internal")
		Internal,
		
		@SerializedName("external")
		External,
	}
	
	/**
	 * One requested action from page content: what to fetch, how, and which callback, with which
	 * arguments, receives the result.
	 */
	public static class RequestItem
	{
		@Expose
		public RequestId id;
		
		public enum RequestId
		{
			@SerializedName("none")
			NONE,
			
			@SerializedName("currentLocation")
			CURRENT_LOCATION,
						
			@SerializedName("unknown")
			UNKNOWN,
		}
		
		@Expose
		public MethodType method;
		
		public enum MethodType
		{
			@SerializedName("none")
			NONE,
			
			@SerializedName("get")
			GET,
						
			@SerializedName("unknown")
			UNKNOWN,
		}
		
		@Expose
		public CallbackMethod callback;
	}
	
	public static class CallbackContent
	{
		@Expose
		public List<RequestItem> requests;
	}
	
	public static class CallbackMethod
	{
		@Expose
		public String name;
		
		@Expose
		public List<CallbackArg> args;
	}
	
	public static class CallbackArg
	{
		@Expose
		public ArgName name;
		
		public enum ArgName
		{
			@SerializedName("none")
			NONE,
			
			@SerializedName("error")
			ERROR,
			
			@SerializedName("lat")
			LAT,
			
			@SerializedName("lng")
			LNG,
			
			@SerializedName("unknown")
			UNKNOWN,
		}
		
		@Expose
		public ArgType type;
		
		public enum ArgType
		{
			@SerializedName("none")
			NONE,
			
			@SerializedName("double")
			DOUBLE,
			
			@SerializedName("string")
			STRING,
			
			@SerializedName("unknown")
			UNKNOWN,
		}
	}
	
	@Expose
	@SerializedName("actionSheet")
	public SharingData sharingData = null;
	
	@Expose()
	@SerializedName("contentUrl")
	public Uri contentUri;
	
	/**
	 * Example: "page.html" has no scheme, so it is passed through ApiConfig.resolveUrl; a value
	 * with an https scheme is returned unchanged, and null stays null.
	 */
	public Uri getContentUri()
	{
		// A link that is not absolute is taken relative to the server.
		return contentUri == null || contentUri.getScheme() != null ? contentUri : Uri.parse(ApiConfig.resolveUrl(contentUri.toString()));
	}
	
	@Expose
	public boolean showBrowserControls;
	
	/**
	 * Internal unless JSON or a parcel sets otherwise; it decides the target activity, the
	 * fragment and the intent.
	 */
	@Expose
	protected BrowserStyle style = BrowserStyle.Internal;
	
	protected HandlerFragment fragment = null;
	
	@Override
	public Class<?> getTargetActivityClass()
	{
		return style == BrowserStyle.Internal ? BrowserActivity.class : super.getTargetActivityClass();
	}

	@Override
	public HandlerFragment getFragment()
	{
		// The fragment is created lazily and only for Internal style; for External this returns
		// null unless setFragment supplied one.
		if (fragment == null && style == BrowserStyle.Internal)
		{
			fragment = new BrowserFragment(this);
		}
		
		return fragment;
	}

	@Override
	protected Uri getRequestUri()
	{
		Uri contentUri = getContentUri();
		// The resolved content URI takes precedence, and the base request URI is used only when
		// there is none.
		return contentUri == null ? super.getRequestUri() : contentUri;
	}

	@Override
	public Intent getIntent(Context context)
	{
		if (style == BrowserStyle.External)
		{
			// External style with no URI gives no intent at all, so nothing is launched.
			if (getContentUri() == null) return null;
			Intent intent = new Intent(Intent.ACTION_VIEW);  
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(FileUtil.resolveUri(getContentUri()));
			return intent;
		}
		else
		{
			return super.getIntent(context);
		}
	}

	@Override
	public boolean loadData()
	{
		if (getContentUri() != null)
		{
			// A set URI counts as already downloaded. showLoading runs whenever a fragment exists,
			// but onDataRefreshed runs only while that fragment is attached to an activity.
			dataState = BaseHandler.DataState.DOWNLOAD_COMPLETE;
			
			if (fragment != null)
			{
				fragment.showLoading();
				if (fragment.getActivity() != null) fragment.onDataRefreshed();
			}
			
			return true;
		}
		else
		{
			return super.loadData();
		}
	}
	
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationHandler.NavigationHandlerCreator();
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		// A null URI is written as a null string so that the read side keeps the same slot order.
		dest.writeString(contentUri != null ? contentUri.toString() : null);
		dest.writeString(style.name());
		dest.writeInt(showBrowserControls ? 1 : 0);		
		// The full JSON form is written last and must be read last to keep the parcel order.
		dest.writeString(this.toJson());
	}
	
	@Override
	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		contentUri = StringUtil.toUri(TAG, in.readString());
		// valueOf relies on the name() written by writeToParcel; a string that is not a constant
		// name throws IllegalArgumentException.
		style = Enum.valueOf(BrowserStyle.class, in.readString());
		showBrowserControls = in.readInt() > 0;
		parseJson(in.readString());
	}

	@Override
	public void resetFragment()
	{
		// Clearing the fragment makes the next getFragment call build a new one for Internal
		// style.
		fragment = null;
	}

	public void setFragment(HandlerFragment fragment)
	{
		this.fragment = fragment;
	}
}
