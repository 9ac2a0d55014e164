/*
 * Turns a playlist feed, or the player's saved queue, into playback on the shared
 * MediaPlaybackController. loadData either downloads the feed at feedUri, pausing active playback
 * and raising stopRequested while it loads, or, with no feed, resolves the queue at once.
 * FeedLoaded clears that flag and calls loadPlayer once data exists. loadPlayer decides whether to
 * keep the controller's current queue, restore the saved one, or start this playlist, then hands
 * the list, start index and video flag to the controller. Parceling writes autoPlay, sharing data
 * and the exposed JSON fields in that order, and readFromParcel reads them back in the same order.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.media.MediaActivity;
import com.lanmetra.thechurchapp.media.MediaFragment;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.TextUtil;

import java.util.ArrayList;
import java.util.Map;

public class PlaylistHandler extends NavigationHandler
{
	private static final String TAG = PlaylistHandler.class.getSimpleName();


	/**
	 * Null means this handler brings no queue of its own, so loadPlayer falls back to the
	 * controller's current or saved queue.
	 */
	@Expose public ArrayList<PlaylistItem> playlist;
	public boolean requestsVideo;

	protected HandlerFragment fragment = null;

	public boolean autoPlay = false;

	/**
	 * Serialized as selectedIndex. The value -1 means unset, in which case loadData derives the
	 * position from the handler name.
	 */
	@Expose
	@SerializedName("selectedIndex")
	public int playlistPosition = -1;

	public SharingData sharingData = null;


	public PlaylistHandler()
	{
	}

	public PlaylistHandler(HandlerType type)
	{
		super();
		this.type = type;
	}


	/**
	 * The feed key follows the controller's current mode, and no Uri is passed. The cast throws if
	 * the created handler is not a PlaylistHandler.
	 */
	public static PlaylistHandler createHandlerForLoadedPlaylist()
	{
		String feedKey = MediaPlaybackController.getInstance().videoMode ? "video" : "audio";
		return (PlaylistHandler) CreateHandler(feedKey, (Uri) null);
	}


	/**
	 * An explicit position of 0 or more wins. Otherwise the second space-separated word of the
	 * handler name is parsed, so a name like "track 3" gives 3. A null, empty or one-word name
	 * gives 0.
	 */
	private int getOriginalPlaylistPosition()
	{
		int position = 0;

		if (this.playlistPosition >= 0)
		{
			position = playlistPosition;
		}
		else
		{
			String handlerName = getHandlerName();

			if (handlerName != null && !handlerName.equals(""))
			{
				String[] pieces = handlerName.split(" ");

				if (pieces != null && pieces.length > 1)
				{
					String trackNumberStr = pieces[1].trim();
					position = TextUtil.parseInt(trackNumberStr);
				}
			}
		}

		return position;
	}


	private void loadPlayer()
	{
		MediaPlaybackController mediaPlaybackController = MediaPlaybackController.getInstance();

		if (mediaPlaybackController == null)
			return;

		boolean playWhenReady = false;
		boolean fullscreenVideoRequested = type == HandlerType.PlayVideo;
		ArrayList<PlaylistItem> savedPlaylist = MediaPlaybackController.getInstance().getSavedPlaylist();

		// just resume playing the current queue
		if (playlist == null)
		{
			// The controller already has a queue, so nothing is changed or restarted.
			if (StringUtil.hasItems(MediaPlaybackController.getInstance().getPlaylist()))
			{
				// playback is going so no reason to re-trigger
				return;
			}

			playlist = savedPlaylist;

			// A saved queue is restored along with its track index, video flag and sharing data,
			// but playWhenReady stays false.
			if (StringUtil.hasItems(playlist))
			{
				// restore the saved track, video flag and sharing data
				playlistPosition = mediaPlaybackController.getSavedTrackIndex();
				requestsVideo = mediaPlaybackController.getSavedRequestsVideo();
				sharingData = PlaylistLibrary.getSavedSharingData("SharingDataAudioPlayer");
			}
			else
			{
				// Nothing is current or saved, so playPlaylist receives the null or empty list
				// with playWhenReady set.
				playWhenReady = true;
			}
		}
		else
		{
			// either resuming the current queue or playing this queue for the first time
			if (StringUtil.hasItems(MediaPlaybackController.getInstance().getPlaylist()) && PlaylistUtil.comparePlaylist(playlist,
					MediaPlaybackController.getInstance().getPlaylist()))
			{
				// resuming the current queue
				playlist = null;
			}
			else if (StringUtil.hasItems(savedPlaylist) && PlaylistUtil.comparePlaylist(playlist, savedPlaylist))
			{
				// resuming a previously playing queue
				playlist = savedPlaylist;
			}

			// A supplied playlist always starts playback. A match with the current queue passes
			// null instead of the list, and a match with the saved queue passes the saved list,
			// which carries its stored state.
			playWhenReady = true;
		}

		// These are set before playPlaylist so they are already in place when it runs.
		mediaPlaybackController.playWhenReady = playWhenReady;
		mediaPlaybackController.sharingData = sharingData;
		// Video is requested for a PlayVideo handler or when the video flag was set or restored.
		mediaPlaybackController.playPlaylist(playlist, playlistPosition, fullscreenVideoRequested || requestsVideo);
		mediaPlaybackController.reshuffle();
	}


	@Override
	public void FeedLoadError(Exception exception)
	{
		// A failed feed closes the player that loadData paused and shows the default error toast.
		super.FeedLoadError(exception);
		MediaPlaybackController.getInstance().closePlayer();
		AppUtil.showToastMessage(TheChurchApp.getAppContext().getResources().getString(R.string.error_default_title));
	}


	@Override
	public void FeedLoaded(String response, int statusCode, Map<String, String> headers, boolean isOfflineCache)
	{
		super.FeedLoaded(response, statusCode, headers, isOfflineCache);

		if (hasData())
		{
			// This clears the stop flag that loadData raised before the download.
			MediaPlaybackController.getInstance().stopRequested = false;
			MediaPlaybackController.getInstance().notifyChange();
			loadPlayer();
		}
	}


	@Override
	public HandlerFragment getFragment()
	{
		// The fragment is created once and reused until resetFragment clears it.
		if (fragment == null)
			fragment = new MediaFragment(this);
		return fragment;
	}


	@Override
	public Intent getIntent(Context context)
	{
		Intent intent = super.getIntent(context);

		// restore the activity if it's still in the stack
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		return intent;
	}


	@Override
	public ContentParser getParser()
	{
		return new PlaylistParser();
	}


	@Override
	public Class<?> getTargetActivityClass()
	{
		return MediaActivity.class;
	}


	@Override
	public boolean loadData()
	{
		// A download in progress or finished counts as success, and a failed one returns false
		// without retrying, so repeated calls never restart the load.
		if (dataState == BaseHandler.DataState.DOWNLOADING || dataState == BaseHandler.DataState.DOWNLOAD_COMPLETE)
		{
			return true;
		}
		else if (dataState == BaseHandler.DataState.DOWNLOAD_FAILED)
		{
			return false;
		}

		// The position is resolved before any loading, so both branches below use the same start
		// index.
		autoPlay = true;
		playlistPosition = getOriginalPlaylistPosition();

		if (feedUri != null)
		{
			// Active playback is paused and flagged to stop while the new feed downloads.
			MediaPlaybackController.pauseActive();
			MediaPlaybackController.getInstance().stopRequested = true;
			MediaPlaybackController.getInstance().notifyChange();
			super.loadData(feedUri.toString());
		}
		else
		{
			// With no feed the data counts as complete at once, and the fragment is refreshed only
			// if its view already exists.
			dataState = BaseHandler.DataState.DOWNLOAD_COMPLETE;
			loadPlayer();

			HandlerFragment fragment = getFragment();
			if (fragment != null && fragment.getView() != null)
				fragment.onDataRefreshed();
		}

		return true;
	}


	@Override
	public void readFromParcel(Parcel source)
	{
		super.readFromParcel(source);
		// The read order must mirror writeToParcel: byte, sharing JSON, handler JSON.
		autoPlay = source.readByte() == 1;
		sharingData = SharingData.fromJson(source.readString());
		parseJson(source.readString());
	}


	@Override
	public void resetFragment()
	{
		fragment = null;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeByte((byte) (autoPlay ? 1 : 0));
		dest.writeString(sharingData != null ? SharingData.toJson(sharingData) : null);
		dest.writeString(toJson());
	}
}
