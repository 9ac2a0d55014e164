package com.lanmetra.thechurchapp.handlers.playlist;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.handlers.common.CommonTypeAdapters;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares playlists and turns them into text and back: JSON of the items' @Expose fields, or the
 * XML that PlaylistParser reads.
 */
public class PlaylistUtil
{
	private static final String TAG = PlaylistUtil.class.getSimpleName();

	private static final Type PLAYLIST_TYPE = new TypeToken<ArrayList<PlaylistItem>>() {}.getType();


	/**
	 * Two playlists are the same when both are null, or when they have the same length and each
	 * pair of items matches (PlaylistItem.matches compares the media).
	 */
	public static boolean comparePlaylist(List<PlaylistItem> a, List<PlaylistItem> b)
	{
		if (a == null || b == null)
			return a == b;
		if (a.size() != b.size())
			return false;
		for (int i = 0; i < a.size(); i++)
		{
			if (a.get(i) == null ? b.get(i) != null : !a.get(i).matches(b.get(i)))
				return false;
		}
		return true;
	}


	/**
	 * A null playlist gives "null", which playlistFromJson reads back as null.
	 */
	public static String playlistToJson(List<PlaylistItem> playlist)
	{
		return createGson().toJson(playlist, PLAYLIST_TYPE);
	}


	/**
	 * Null for null, "null" or text that is not a JSON playlist.
	 */
	public static ArrayList<PlaylistItem> playlistFromJson(String json)
	{
		if (json == null)
			return null;
		try
		{
			return createGson().fromJson(json, PLAYLIST_TYPE);
		}
		catch (RuntimeException e)
		{
			Log.w(TAG, "Could not read the playlist JSON", e);
			return null;
		}
	}


	/**
	 * Reads a playlist saved as XML (the format PlaylistParser documents); null when it holds none.
	 */
	public static ArrayList<PlaylistItem> deserializePlaylistFromXML(String xml)
	{
		try
		{
			ArrayList<PlaylistItem> list = new ArrayList<>();
			PlaylistParser.parsePlaylist(xml, list);
			return list.isEmpty() ? null : list;
		}
		catch (Exception e)
		{
			Log.w(TAG, "Could not read the playlist XML", e);
			return null;
		}
	}


	private static Gson createGson()
	{
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapterFactory(CommonTypeAdapters.FACTORY).create();
	}
}
