/*
 * Navigation handler for an RSS feed. It holds the feed title and the parsed items that
 * RssFragment displays, creates a new RssParser for each load, and caches its fragment until
 * resetFragment clears it.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

import java.util.ArrayList;
import java.util.List;

public class RssHandler extends NavigationHandler 
{
	private static final String TAG = "RssHandler";

	public String title;
	public List<FeedItem> messages;
	
	protected HandlerFragment fragment = null;

	public RssHandler () 
	{
		super();
		type = HandlerType.RSSList;
		messages = new ArrayList<FeedItem>();
	}

	@Override
	public HandlerFragment getFragment() {
		if (fragment == null){
			fragment = new RssFragment(this);
		}
		return fragment;
	}

	@Override
	public ContentParser getParser() 
	{
		return new RssParser();
	}

	@Override
	public boolean loadData() 
	{
		String uri = feedUri.toString().replace("feed://", "http://");
		return loadData(uri);
	}

	@Override
	public void resetFragment() 
	{
		fragment = null;
	}		
}
