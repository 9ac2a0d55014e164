/*
 * Shows the controller's playlist as a bottom sheet list, numbering rows from 1 and marking the
 * controller's current index with a tinted playing indicator. Tapping a row toggles play/pause if
 * it matches the current item and otherwise makes it the current index. A position outside the
 * list dismisses the sheet. Callers use refresh to redraw rows after the current track changes.
 */
package com.lanmetra.thechurchapp.media;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ColorUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.BaseBottomSheet;

import java.util.List;

public class PlaylistSheet extends BaseBottomSheet implements AdapterView.OnItemClickListener
{
	//-----------------------------------------------------------------------------------------------------------------------
	// private class: PlaylistAdapter
	//-----------------------------------------------------------------------------------------------------------------------
	private class PlaylistAdapter extends ArrayAdapter<PlaylistItem>
	{
		//------------------------------------------------------------------------------------------
		// initializer
		//------------------------------------------------------------------------------------------
		public PlaylistAdapter(Context context, List<PlaylistItem> items)
		{
			super(context, R.layout.now_playing_playlist_row, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A position past the adapter's count yields no row.
			if (position >= getCount()) return null;

			View layout = convertView;

			if(layout == null)
			{
				layout = ViewUtil.inflateLayout(R.layout.now_playing_playlist_row, null, getContext());
			}

			PlaylistItem item = getItem(position);
			// Read for every row, so the marked row follows the controller rather than any state
			// kept in the adapter.
			int selectedIndex = MediaPlaybackController.getInstance().getCurrentIndex();
			ViewUtil.setChildText(layout, R.id.row_track_number, Integer.toString(position + 1), false);
			ViewUtil.setChildText(layout, R.id.row_track_title, item.title, false);

			// The indicator is hidden on unselected rows, so a recycled row keeps no stale marker
			// even though the tint is only set on the selected row.
			boolean selected = position == selectedIndex;

			// colorize the current track image
			if(selected) ViewUtil.setImageTint(layout.findViewById(R.id.row_playing_indicator), ColorUtil.parseColorOrDefault(ApplicationInstance.getRootInstance().getTintColor()));

			//Display PlayingIndicator
			ViewUtil.setVisible(layout.findViewById(R.id.row_playing_indicator), selected);

			return layout;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// controller
	//-----------------------------------------------------------------------------------------------------------------------
	private PlaylistAdapter adapter;

	//-----------------------------------------------------------------------------------------------------------------------
	// view
	//-----------------------------------------------------------------------------------------------------------------------

	private Context context;

	//-----------------------------------------------------------------------------------------------------------------------
    // initializers
    //-----------------------------------------------------------------------------------------------------------------------

	/**
	 * Create a PlaylistSheet Object.
	 *
	 * @param context for building the sheet.
	 */
	public PlaylistSheet(Context context)
	{
		super(context);

		this.context = context;

		// inflate the view
		setContentView(R.layout.bottom_sheet);

		// load up the list
		ListView list = findViewById(android.R.id.list);

		if (list != null)
		{
			list.setAdapter(getAdapter());
			list.setOnItemClickListener(this);
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------
    // private methods
    //-----------------------------------------------------------------------------------------------------------------------

	private PlaylistAdapter getAdapter()
	{
		// Built once from the playlist the controller returns at that time.
		if (adapter == null) adapter = new PlaylistAdapter(context, MediaPlaybackController.getInstance().getPlaylist());

		return adapter;
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// public methods
	//-----------------------------------------------------------------------------------------------------------------------

	public void refresh()
	{
		// Only redraws the rows; it does not rebuild the adapter from a new playlist.
		getAdapter().notifyDataSetChanged();
	}

	//-----------------------------------------------------------------------------------------------------------------------
	// OnItemClickListener override methods
	//-----------------------------------------------------------------------------------------------------------------------

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(position < 0 || position >= getAdapter().getCount())
		{
			dismiss();
		}
		else
		{
			List<PlaylistItem> playlist = MediaPlaybackController.getInstance().getPlaylist();
			PlaylistItem currentItem = MediaPlaybackController.getInstance().getCurrentItem();

			// Bounds are also checked against the controller's current playlist, since it may
			// differ from the adapter's list.
			if (playlist.size() > position)
			{
				// Compared with matches against the current item, rather than by index, to choose
				// between toggling play/pause and switching tracks.
				if (playlist.get(position).matches(currentItem))
				{
					MediaPlaybackController.getInstance().togglePlayPause();
				}
				else
				{
					MediaPlaybackController.getInstance().setCurrentIndex(position);
				}
			}
		}
	}
}
