/*
 * Binds feed items to rss_row views, filling the title, a plain-text summary, a relative date
 * label and an unread flag. The flag is read from the same read-history preferences that
 * RssFragment writes when an item is opened.
 */
package com.lanmetra.thechurchapp.handlers.rss;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ViewUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RssItemAdapter extends BaseArrayAdapter<FeedItem>
{
	private Context context;
	private int layoutId;

	public RssItemAdapter(Context aContext, int aLayoutId, List<FeedItem> aItems) 
	{
		super(aContext, aLayoutId, aItems);
		this.context = aContext;
		this.layoutId = aLayoutId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// Reuses the recycled view if there is one; otherwise it inflates the row layout.
		View view = (convertView != null ? convertView : ViewUtil.inflateLayout(layoutId, null, getContext()));

		// get item
		final FeedItem item = getItem(position);
		if (item == null) 
		{
			return view;
		}

		// A missing resource is logged, and the row is returned with whatever was bound before the
		// failure.
		try 
		{
			bindItem(position, view, item);
		} 
		catch (Resources.NotFoundException e) 
		{
			Log.e("RssItemAdapter", e.toString());
		}

		return view;
	}
	
	private void bindItem (int position, View view, final FeedItem item)
	{
   	 	TextView title = (TextView)view.findViewById(R.id.item_title);
   	 	TextView summary = (TextView)view.findViewById(R.id.item_summary);
   	 	TextView postDate = (TextView)view.findViewById(R.id.item_date);
   	 	final ImageView viewedFlag = (ImageView)view.findViewById(R.id.item_viewed_flag);
   	 	
   	 	title.setText(item.getTitle());    		
   	 	summary.setText(item.getSummary());
   	 	
   	 	// The labels use rolling windows from the current time, not calendar days. A date later
   	 	// than exactly 24 hours ago reads "Today", later than 48 hours ago reads "Yesterday", and
   	 	// older dates show the month and day. An item from 30 hours ago therefore reads
   	 	// "Yesterday". An item without a date leaves the date text unchanged.
   	 	Calendar calendar = Calendar.getInstance();
   	 	calendar.add(Calendar.DAY_OF_YEAR, -1);
   	 	Date yesterday = calendar.getTime();
   	 	calendar.add(Calendar.DAY_OF_YEAR, -1);
   	 	Date twoDaysAgo = calendar.getTime();

   	 	if (item.getDate() != null && item.getDate().compareTo(yesterday) > 0)
   	 	{
   	 		postDate.setText("Today");
   	 	}
   	 	else if (item.getDate() != null && item.getDate().compareTo(twoDaysAgo) > 0)
   	 	{
   	 		postDate.setText("Yesterday");
   	 	}
   	 	else if (item.getDate() != null)
   	 	{
   	 		DateFormat formatter = new SimpleDateFormat("MMMM d");
   	 		postDate.setText(formatter.format(item.getDate()));
   	 	}
   	 	
   	 	
   	 	// The flag is keyed by getLinkString, which falls back to the title when there is no link.
   	 	// A stored true means the item was opened, so the unread flag is hidden.
   	 	SharedPreferences prefs = this.context.getSharedPreferences(this.context.getString(R.string.rss_history), Context.MODE_PRIVATE);
   	 	Boolean flag = prefs.getBoolean(item.getLinkString(), false);
   	 	
   	 	if (flag)
   	 	{
   	 		viewedFlag.setVisibility(View.INVISIBLE);
   	 	}
   	 	else
   	 	{
   	 		viewedFlag.setVisibility(View.VISIBLE);
   	 	}
	}

}
