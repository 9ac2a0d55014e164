package com.lanmetra.thechurchapp.handlers.playlist;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.http.HttpHeader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The downloaded media: a list of PlaylistItems saved in the preferences, whose audio files are
 * downloaded into FileUtil's download directory with progress. Listeners hear of progress and
 * state changes of an item (onItemUpdated) and of items added or removed (onLibraryChanged), always
 * on the main thread.
 */
public class PlaylistLibrary
{
	private static final String TAG = PlaylistLibrary.class.getSimpleName();
	private static final String PREF_LIBRARY = "MediaDownloadsLibrary";
	private static final long PROGRESS_INTERVAL_MS = 500;

	public interface Listener
	{
		void onItemUpdated(PlaylistItem item);

		void onLibraryChanged();
	}

	private static ArrayList<PlaylistItem> items;
	private static final List<Listener> listeners = new ArrayList<>();
	/**
	 * The running downloads by item, so a delete can cancel one and a restart skips it.
	 */
	private static final Map<PlaylistItem, MediaDownload> downloads = new HashMap<>();
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());


	/**
	 * The live list, newest first, loaded from the preferences on first use.
	 */
	public static List<PlaylistItem> getItems()
	{
		if (items == null)
		{
			items = PlaylistUtil.playlistFromJson(TheChurchApp.getPreferences().getString(PREF_LIBRARY, null));
			if (items == null)
				items = new ArrayList<>();
		}
		return items;
	}


	/**
	 * The library's copy of an item with the same media, or the item itself when the library has
	 * none.
	 */
	public static PlaylistItem getItem(PlaylistItem item)
	{
		for (PlaylistItem libraryItem : getItems())
		{
			if (libraryItem.matches(item))
				return libraryItem;
		}
		return item;
	}


	public static void addListener(Listener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}


	public static void removeListener(Listener listener)
	{
		listeners.remove(listener);
	}


	public static void notifyLibraryChanged()
	{
		for (Listener listener : new ArrayList<>(listeners))
			listener.onLibraryChanged();
	}


	private static void notifyItemUpdated(PlaylistItem item)
	{
		for (Listener listener : new ArrayList<>(listeners))
			listener.onItemUpdated(item);
	}


	public static void saveState()
	{
		TheChurchApp.getPreferences().edit().putString(PREF_LIBRARY, PlaylistUtil.playlistToJson(getItems())).apply();
	}


	public static String getSharingDataKey(PlaylistItem item)
	{
		return "SharingData_" + item.getAudioUrlString();
	}


	public static SharingData getSavedSharingData(String key)
	{
		return SharingData.fromJson(TheChurchApp.getPreferences().getString(key, null));
	}


	public static void saveSharingData(String key, SharingData sharingData)
	{
		TheChurchApp.getPreferences().edit().putString(key, sharingData != null ? SharingData.toJson(sharingData) : null).apply();
	}


	/**
	 * Adds the item to the top of the library (keeping the library's copy if it has one) and
	 * starts downloading its audio and album art.
	 */
	public static void downloadItem(PlaylistItem item, SharingData sharingData)
	{
		PlaylistItem libraryItem = getItem(item);
		if (!getItems().contains(libraryItem))
			getItems().add(0, libraryItem);
		libraryItem.downloadState = PlaylistItem.DownloadState.DOWNLOAD_PENDING;
		libraryItem.downloadTotalBytes = 0;
		libraryItem.downloadBytesComplete = 0;
		libraryItem.downloadTimeRemaining = -1;
		saveSharingData(getSharingDataKey(libraryItem), sharingData);

		notifyLibraryChanged();
		notifyItemUpdated(libraryItem);
		saveState();
		startDownload(libraryItem);
	}


	/**
	 * Starts again the downloads that were pending or running when the app last stopped.
	 */
	public static void restartDownloads()
	{
		for (PlaylistItem item : getItems())
		{
			if ((item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_PENDING
					|| item.downloadState == PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS) && !downloads.containsKey(item))
				startDownload(item);
		}
	}


	/**
	 * Cancels the item's download, lets the player drop the file if it plays it, and deletes the
	 * files. With batch the caller notifies and saves once after all deletions.
	 */
	public static void deleteItem(PlaylistItem item, boolean batch)
	{
		PlaylistItem libraryItem = getItem(item);
		MediaDownload download = downloads.remove(libraryItem);
		if (download != null)
			download.cancelled = true;

		MediaPlaybackController.getInstance().onItemDeleted(libraryItem);
		getItems().remove(libraryItem);
		deleteFile(libraryItem.downloadedFilePath);
		deleteFile(libraryItem.getAudioMediaItemImageDownloadPath());
		libraryItem.clearOfflineData();

		if (!batch)
		{
			notifyLibraryChanged();
			saveState();
		}
	}


	/**
	 * Moves finished downloads out of the legacy external folder into the download directory, where
	 * no storage permission is needed. Without the permission to read them they stay where they are.
	 */
	public static void checkAndMigrateMediaDownloads(Context context)
	{
		final List<PlaylistItem> legacyItems = new ArrayList<>();
		for (PlaylistItem item : getItems())
		{
			if (item.downloadedFilePath != null && item.downloadedFilePath.contains(PlaylistItem.LEGACY_DOWNLOAD_DIR))
				legacyItems.add(item);
		}
		if (legacyItems.isEmpty() || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
			return;

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				final Map<PlaylistItem, String> moved = new HashMap<>();
				for (PlaylistItem item : legacyItems)
				{
					File source = new File(item.downloadedFilePath);
					File target = new File(FileUtil.getDownloadDirectory(), source.getName());
					if (source.exists() && (source.renameTo(target) || copyFile(source, target)))
					{
						source.delete();
						moved.put(item, target.getAbsolutePath());
					}
				}
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						for (Map.Entry<PlaylistItem, String> entry : moved.entrySet())
							entry.getKey().downloadedFilePath = entry.getValue();
						saveState();
						notifyLibraryChanged();
					}
				});
			}
		}).start();
	}


	private static void startDownload(PlaylistItem item)
	{
		MediaDownload download = new MediaDownload(item, item.getAudioUrlString(), item.getAudioMediaItemImageDownloadUrl());
		downloads.put(item, download);
		new Thread(download).start();
	}


	/**
	 * Called on the main thread. A cancelled download (the item was deleted) changes nothing.
	 */
	private static void onDownloadFinished(MediaDownload download, File file, File art)
	{
		if (download.cancelled)
			return;
		downloads.remove(download.item);
		PlaylistItem item = download.item;
		item.downloadTimeRemaining = -1;
		if (file != null)
		{
			item.downloadedFilePath = file.getAbsolutePath();
			item.downloadBytesComplete = item.downloadTotalBytes;
			item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_COMPLETE;
			if (art != null && item.getAudioMediaItem() != null)
				item.getAudioMediaItem().imageDownloadPath = art.getAbsolutePath();
		}
		else
		{
			item.downloadTotalBytes = 0;
			item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_FAILED;
		}
		saveState();
		notifyItemUpdated(item);
	}


	/**
	 * The name FileUtil.getLocalPath looks for: a hash of the URL and the URL's own file name.
	 */
	private static String getLocalFileName(URL url)
	{
		String path = url.getPath();
		return Integer.toHexString(url.toString().hashCode()) + "_" + path.substring(path.lastIndexOf('/') + 1);
	}


	private static void deleteFile(String path)
	{
		if (path != null && !new File(path).delete())
			Log.w(TAG, "Could not delete " + path);
	}


	private static boolean copyFile(File source, File target)
	{
		try
		{
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			try
			{
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			}
			finally
			{
				out.close();
				in.close();
			}
			return true;
		}
		catch (IOException e)
		{
			Log.w(TAG, "Could not copy " + source, e);
			target.delete();
			return false;
		}
	}


	/**
	 * Downloads one item's audio (with progress every half second) and then its album art, on its
	 * own thread. The results are handed to the main thread.
	 */
	private static class MediaDownload implements Runnable
	{
		final PlaylistItem item;
		final String audioUrl;
		final URL artUrl;
		volatile boolean cancelled = false;

		MediaDownload(PlaylistItem item, String audioUrl, URL artUrl)
		{
			this.item = item;
			this.audioUrl = audioUrl;
			this.artUrl = artUrl;
		}

		@Override
		public void run()
		{
			File file = audioUrl != null ? downloadAudio() : null;
			File art = null;
			if (file != null && artUrl != null && FileUtil.downloadFile(artUrl.toString(), getLocalFileName(artUrl), null))
				art = new File(FileUtil.getDownloadDirectory(), getLocalFileName(artUrl));

			final File result = file;
			final File artResult = art;
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onDownloadFinished(MediaDownload.this, result, artResult);
				}
			});
		}

		private File downloadAudio()
		{
			HttpURLConnection connection = null;
			File partial = null;
			try
			{
				URL url = new URL(audioUrl);
				File target = new File(FileUtil.getDownloadDirectory(), getLocalFileName(url));
				partial = new File(target.getPath() + ".part");
				connection = (HttpURLConnection) url.openConnection();
				for (HttpHeader header : TheChurchApp.ensureAuthHeader(new ArrayList<>(ResponseUtils.getDefaultHeaders())))
					connection.setRequestProperty(header.getName(), header.getValue());
				if (connection.getResponseCode() / 100 != 2)
				{
					Log.w(TAG, "Download of " + audioUrl + " failed: HTTP " + connection.getResponseCode());
					return null;
				}

				final long total = connection.getContentLength();
				long done = 0;
				long start = System.currentTimeMillis();
				long lastReport = 0;
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(partial);
				try
				{
					byte[] buffer = new byte[8192];
					int n;
					while (!cancelled && (n = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, n);
						done += n;
						long now = System.currentTimeMillis();
						if (now - lastReport >= PROGRESS_INTERVAL_MS)
						{
							lastReport = now;
							// Remaining time from the average rate so far.
							reportProgress(total, done, total > 0 ? (now - start) * (total - done) / done : -1);
						}
					}
				}
				finally
				{
					out.close();
					in.close();
				}
				if (cancelled)
				{
					partial.delete();
					return null;
				}
				if (target.exists())
					target.delete();
				return partial.renameTo(target) ? target : null;
			}
			catch (IOException e)
			{
				Log.w(TAG, "Download of " + audioUrl + " failed: " + e);
				if (partial != null)
					partial.delete();
				return null;
			}
			finally
			{
				if (connection != null)
					connection.disconnect();
			}
		}

		private void reportProgress(final long total, final long done, final long remaining)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (cancelled)
						return;
					item.downloadState = PlaylistItem.DownloadState.DOWNLOAD_IN_PROGRESS;
					item.downloadTotalBytes = total;
					item.downloadBytesComplete = done;
					item.downloadTimeRemaining = remaining;
					notifyItemUpdated(item);
				}
			});
		}
	}
}
