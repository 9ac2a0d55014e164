/*
 * Shows the feed items held by the RssHandler. On refresh it shows an error for an empty feed;
 * otherwise it binds the items to a reused or new RssItemAdapter and shows the feed title. A click
 * records the item's link string in the read-history preferences, redraws the list so the unread
 * flag updates, and opens the item in the internal browser with HTML built from it.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableView;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.StringUtil;

import java.util.List;

public class RssFragment extends PlainTableView
{
	private RssItemAdapter messageAdapter;

	public RssFragment() {
	}

	@SuppressLint("ValidFragment")
	public RssFragment(RssHandler navigationHandler){
		super(navigationHandler);
	}

	@Override
	public int getRowLayoutId()
	{
		return R.layout.rss_row;
	}

	@Override
	public void onDataRefreshed()
	{
		RssHandler rssHandler = (RssHandler)navigationHandler;
		List<FeedItem> data = rssHandler.messages;

		if (data.size() == 0) 
		{
			this.showGeneralError();
		} 
		else 
		{
			// The adapter is discarded after a configuration change so a new one is built with the
			// current activity as its context.
			if (DeviceUtil.hasConfigurationChanged(getActivity())) 
			{
				messageAdapter = null;
			}
			
			if (messageAdapter != null) 
			{
				messageAdapter.setItems(data);
			} 
			else 
			{
				messageAdapter = new RssItemAdapter(getActivity(), getRowLayoutId(), data);
			}
			
			setListAdapter(messageAdapter);
			
			showMessage(StringUtil.isNotEmpty(rssHandler.title) ? rssHandler.title : "");
			this.showContent();
		}	
	}
	
	/**
	 * The click position indexes messages directly, so list positions must match the messages list
	 * one to one.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{	
		FeedItem item = ((RssHandler)navigationHandler).messages.get(position);
		
		Activity activity = RssFragment.this.getActivity();
		SharedPreferences prefs = activity.getSharedPreferences(getString(R.string.rss_history), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean(item.getLinkString(), true);
    	// commit writes synchronously, so the adapter redraw on the next line already reads the
    	// item as viewed.
    	editor.commit();
    	messageAdapter.notifyDataSetChanged();
    	
		// An internal browser intent for the item's link carries the title and the prebuilt HTML
		// as extras. A null intent leads to an error toast.
		Intent intent = NavigationHandler.CreateHandler("internalBrowser", item.getLink()).getIntent(RssFragment.this.getActivity());
		if (intent != null) 
		{
			intent.putExtra("title",  item.getTitle());
			intent.putExtra("content", item.buildHtml());
			RssFragment.this.startActivity(intent);
		} 
		else 
		{
			Log.e("RssFragment", "Could not create intent for rss item");
	    	AppUtil.showToast(getActivity(), getString(R.string.error_generic));
		}
	}	
	
	
}
