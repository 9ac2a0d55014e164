/*
 * Observable model of one playlist entry: titles, media set, offline-download state and last
 * playback position, with Gson-exposed fields persisted under the serialized names. Most getters
 * pass through getMediaSet, which creates an empty MediaSet when media is null, so they do not
 * fail on missing media. getActiveMediaItem picks the video or audio item from the controller's
 * videoMode on first use and caches it until resetActiveMediaItem. getAudioSource returns the
 * downloaded file only when the download is complete, otherwise the remote audio URL. Casting
 * builds metadata from the active item and sends its URL with the last play position.
 */
package com.lanmetra.thechurchapp.handlers.playlist;

import android.content.Context;
import android.content.res.Resources;
import android.databinding.BaseObservable;
import android.widget.Toast;

import com.google.android.gms.cast.MediaMetadata;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.api.PlayTrackingData;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.media.MediaPlaybackController;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.cast.CastUtil;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaylistItem extends BaseObservable
{
	private static final String TAG = PlaylistItem.class.getSimpleName();


	public enum DownloadState
	{
		UNKNOWN,
		ONLINE_FILE,
		DOWNLOAD_PENDING,
		DOWNLOAD_IN_PROGRESS,
		DOWNLOAD_COMPLETE,
		DOWNLOAD_FAILED,
		DELETED
	}


	public static final String LEGACY_DOWNLOAD_DIR = "/Android/data/lanmetra/media/";


	@Expose public String title;

	@Expose
	@SerializedName("subtitle")
	public String artist;

	@Expose public Date date;

    @Expose
	@SerializedName("extraSubtitles")
    public List<String> alternativeRows;

    @Expose public String appTitle;
	@Expose public MediaSet media;

    /**
     * This caches the cast metadata between cast calls and is rebuilt by getCastMediaMetadata.
     */
    private MediaMetadata castMediaMetadata = null;

	/**
	 * Serialized as audioDownloadPath. It counts as playable only while downloadState is
	 * DOWNLOAD_COMPLETE.
	 */
	@Expose
	@SerializedName("audioDownloadPath")
	public String downloadedFilePath;

	@Expose public PlayTrackingData playTrackingData = null;
	@Expose public DownloadState downloadState = DownloadState.UNKNOWN;
    public long downloadTotalBytes = 0;
    public long downloadBytesComplete = 0;
    /**
     * The value -1 is the reset value that clearOfflineData restores.
     */
    public long downloadTimeRemaining = -1;


	/**
	 * Serialized as playPosition. The value -1 means never played, which isNew relies on.
	 */
	@Expose
	@SerializedName("playPosition")
	public int lastPlayedPosition = -1;

	/**
	 * This holds the item chosen by getActiveMediaItem and is cleared only by
	 * resetActiveMediaItem.
	 */
	private MediaSet.MediaItem activeMediaItem = null;


	private MediaMetadata getCastMediaMetadata(SharingData sharingData)
	{
		// The cached metadata is reused only while the controller is casting an item. Otherwise it
		// is rebuilt for the current mode and active item.
		if (castMediaMetadata == null || !MediaPlaybackController.getInstance().isCastingItem())
		{
			castMediaMetadata = CastUtil.buildMetadata(
					MediaPlaybackController.getInstance().videoMode ? MediaMetadata.MEDIA_TYPE_MOVIE : MediaMetadata.MEDIA_TYPE_MUSIC_TRACK,
					getActiveMediaItem() != null ? getActiveMediaItem().sapId : null,
					title, getSubtitle(), media, getActiveAlbumArtImages(),
					new PlayTrackingData(this), sharingData);
		}

		return castMediaMetadata;
	}


	private MediaSet getMediaSet()
	{
		if (media == null)
			media = new MediaSet();

		return media;
	}


	public void cast(SharingData sharingData)
	{
		// Casting resumes from lastPlayedPosition, which may be -1 for a never-played item.
		CastUtil.castMedia(this.getActiveMediaItemUrlString(), getCastMediaMetadata(sharingData), true, lastPlayedPosition);
	}


	public void clearOfflineData()
	{
		// The entry returns to the online state: the file path and downloaded image path are
		// dropped and the state becomes ONLINE_FILE.
		downloadedFilePath = null;
		if (getAudioMediaItem() != null)
			getAudioMediaItem().imageDownloadPath = null;
		downloadTimeRemaining = -1;
		downloadState = DownloadState.ONLINE_FILE;
	}


	public void ensureMediaSetHasAtLeastOneItem()
	{
		// One new item is added when media is null or its first entry is null.
		if (media == null || media.get(0) == null)
		{
			if (media == null)
				media = new MediaSet();
			media.add(media.CreateMediaItem());
		}
	}


    public ImageSet getActiveAlbumArtImages()
	{
		MediaSet.MediaItem activeMediaItem = this.getActiveMediaItem();
		return activeMediaItem != null ? activeMediaItem.images : null;
	}


	public String getActiveColorHex()
	{
		ImageSet.ImageSpec spec = getActiveImageSpec();
		return spec != null ? spec.color : null;
	}


	public ImageSet.ImageSpec getActiveImageSpec()
	{
		ImageSet images = this.getActiveMediaItem() != null ? this.getActiveMediaItem().images : null;
		if (images != null)
			return images.getOptimalImageSpec(-1, 0, null);
		return null;
	}


	public MediaSet.MediaItem getActiveMediaItem()
	{
		// The choice follows videoMode at the first call. A later mode change keeps the old item
		// until resetActiveMediaItem runs.
		if (activeMediaItem == null)
			activeMediaItem =
					(MediaPlaybackController.getInstance().videoMode) ? getMediaSet().getVideoMediaItem() : getMediaSet().getAudioMediaItem();

		return activeMediaItem;
	}

	public MediaSet.MediaFormat getActiveMediaItemFormat()
	{
		MediaSet.MediaItem activeMediaItem = this.getActiveMediaItem();
		return activeMediaItem != null ? activeMediaItem.format : MediaSet.MediaFormat.UNKNOWN;
	}

	public String getActiveMediaItemSapId()
	{
		MediaSet.MediaItem activeMediaItem = this.getActiveMediaItem();
		return activeMediaItem != null ? activeMediaItem.sapId : null;
	}

	public String getActiveMediaItemUrlString()
	{
		MediaSet.MediaItem activeMediaItem = this.getActiveMediaItem();
		URL url = activeMediaItem != null ? activeMediaItem.url : null;
		return FileUtil.urlToString(url, null);
	}


	public ImageSet getAlbumArtImages()
	{
		// This always uses the audio item, unlike getActiveAlbumArtImages, which follows the video
		// mode.
		MediaSet.MediaItem item = this.getMediaSet().getAudioMediaItem();
		return item != null ? item.images : null;
	}


	public String getAlbumArtSource()
	{
		// A downloaded image path is preferred over the remote album-art URL.
		String downloadedImagePath = this.getAudioMediaItemImageDownloadPath();

		if (downloadedImagePath != null)
		{
			return downloadedImagePath;
		}
		else
		{
			return FileUtil.urlToString(this.getAlbumArtUrl(), null);
		}
	}


	public URL getAlbumArtUrl()
	{
		return this.getAlbumArtUrlForWidth(-1);
	}


	public URL getAlbumArtUrlForWidth(int width)
	{
		ImageSet images = this.getAlbumArtImages();
		return images != null ? images.getOptimalUrl(width, 0, null) : null;
	}


	public String getAlternativeRow(int index)
	{
		// An index past the end, or a null list, gives null.
		if (this.alternativeRows != null && index < this.alternativeRows.size())
			return this.alternativeRows.get(index);
		else
			return null;
	}


    public MediaSet.MediaItem getAudioMediaItem()
    {
        return this.getMediaSet().getAudioMediaItem();
    }


    public String getAudioMediaItemImageDownloadPath()
    {
        MediaSet.MediaItem item = this.getAudioMediaItem();
        return item != null ? item.imageDownloadPath : null;
    }


    public URL getAudioMediaItemImageDownloadUrl()
    {
        ImageSet images = this.getAudioMediaItem() != null ? this.getAudioMediaItem().images : null;
        // The image is requested at the display size in both dimensions.
        return images != null
                ? images.getOptimalUrl(DeviceUtil.getDisplaySize(), DeviceUtil.getDisplaySize(), null)
                : null;
    }


	public String getAudioSource()
	{
		String source = null;

		if (this.isDownloadComplete())
			source = this.downloadedFilePath;
		else
			source = this.getAudioUrlString();

		return source;
	}


	public URL getAudioUrl()
	{
		return this.getMediaSet().getAudioUrl();
	}


    public String getAudioUrlString()
    {
        return FileUtil.urlToString(this.getAudioUrl(), null);
    }


	public String getSubtitle()
	{
		// The order of preference is artist, then the long-formatted date, then the first
		// alternative row.
		if (StringUtil.hasText(artist))
		{
			return artist;
		}
		else if (date != null)
		{
			return DateFormat.getDateInstance(DateFormat.LONG).format(date);
		}
		// new templates
		else if (alternativeRows != null && alternativeRows.size() > 0)
		{
			return alternativeRows.get(0);
		}

		return null;
	}


	public java.util.List<String> getTextArray()
	{
		// Unlike getSubtitle, every available row is included. For example, a title, an artist and
		// a date give three entries.
		java.util.List<String> text = new ArrayList<String>();

		if (StringUtil.hasText(title))
		{
			text.add(title);
		}

		if (StringUtil.hasText(artist))
		{
			text.add(artist);
		}

		if (date != null)
		{
			text.add(DateFormat.getDateInstance(DateFormat.LONG).format(date));
		}

		if (alternativeRows != null && alternativeRows.size() > 0)
		{
			text.add(alternativeRows.get(0));
		}

		return text;
	}


	public MediaSet.MediaItem getVideoMediaItem()
	{
		return this.getMediaSet().getVideoMediaItem();
	}


	public boolean isDownloadComplete()
	{
		// Both a non-blank path and the DOWNLOAD_COMPLETE state are required.
		boolean result = StringUtil.hasText(downloadedFilePath);

		if (result)
			result = downloadState == DownloadState.DOWNLOAD_COMPLETE;

		return result;
	}

	public boolean isDownloadable()
	{
		MediaSet.MediaItem mediaItem = this.getMediaSet().getAudioMediaItem();
		return mediaItem != null ? mediaItem.isDownloadable() : false;
	}

	public boolean isNew()
	{
		// New means downloaded but never played.
		return isDownloadComplete() && lastPlayedPosition < 0;
	}


	public boolean matches(PlaylistItem b)
	{
		// The same instance matches, a null argument never matches, and otherwise the two media
		// sets are compared.
		if (this == b)
			return true;
		else if (b != null)
			return MediaSet.compare(this.media, b.media);

		return false;
	}


	public void resetActiveMediaItem()
	{
		activeMediaItem = null;
	}


	public void showToastUnableToDownload()
	{
		// The title is wrapped in quotes when present, and "This audio" is used when it is absent.
		String itemName = StringUtil.hasText(this.title)
				? (String.format("\"%s\"", this.title))
				: "This audio"; // default

		Resources resources = TheChurchApp.getAppContext().getResources();

		String text = String.format(resources.getString(R.string.audioTrackUnableToDownload), itemName);

		Context context = TheChurchApp.getAppContext();

		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}
}
