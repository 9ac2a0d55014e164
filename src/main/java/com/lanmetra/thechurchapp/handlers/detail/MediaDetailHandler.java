/*
 * Handles a media detail screen. After parsing it builds cast artwork, settles whether a playable
 * video exists, and refreshes the screen fragment. When the parsed media has no video item but
 * unresolvedVideoUrl is set, the URL is resolved in the background and the result is added to
 * media before the refresh; otherwise the state is decided at once. Image lookups prefer an
 * ImageResourceSet when present, then media item images, then the handler's own images. A
 * single-item playlist is built on demand from the current fields and cached until clearData.
 */
package com.lanmetra.thechurchapp.handlers.detail;

import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.dataObjects.MediaSet;
import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.playlist.PlaylistItem;
import com.lanmetra.util.cast.CastUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.FileUtil;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.ResponseUtils;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.urlresolver.UrlResolver;
import com.lanmetra.util.urlresolver.UrlResolverCallback;

import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class MediaDetailHandler extends DetailHandler {

    private static String TAG = MediaDetailHandler.class.getSimpleName();

    @Expose public MediaSet media;
    /**
     * Filled by onParseCompleted with one entry for each cast image size that has a URL.
     */
    public ImageSet castImages;
    public ImageResourceSet imageResourceSet = null;

    @SerializedName("extraSubtitles")
    @Expose public List<String> alternativeRows = null;
    @Expose public Date date = null;
    /**
     * -1 until a position is set; copied into the playlist item's last played position.
     */
    @Expose public int playPosition = -1;

    public URL unresolvedVideoUrl = null;
    /**
     * Meaningful only once isVideoUrlResolved is true; setHasPlayableVideoUrl sets both together.
     */
    private boolean hasPlayableVideoUrl = false;
    private boolean isVideoUrlResolved = false;
    private ArrayList<PlaylistItem> playlist = null;

    public MediaDetailHandler() {
        super();

        this.type = HandlerType.MediaDetail;
        this.alternativeRows = new ArrayList<String>();
    }

    /**
     * images for media items that have none of their own
     */
    private ImageSet getFallbackMediaImages() {
        // With an ImageResourceSet, the set holds a single URL recorded with size 0; the display
        // size is passed but ignored on that path. The result is null when no resource type has a
        // URL.
        ImageSet set;
        // Special case - handler with an ImageResourceSet
        if (imageResourceSet != null) {
            URL url = getImageUrl(true, DeviceUtil.getDisplaySize());
            set = null;
            if (url != null) {
                set = new ImageSet();
                set.addItem(url, 0, null);
            }
        }
        else {
            // Shares the handler's own image set, which may be null.
            set = this.images;
        }

        return set;
    }

    private void initializeCastImages() {
        this.castImages = new ImageSet();

        // Sizes with no URL are skipped, so the set can end up empty but is never null.
        for (int i = 0; i < CastUtil.imageSizes.length; i++) {
            URL url = getImageUrl(true, CastUtil.imageSizes[i]);
            if (url != null)
                this.castImages.addItem(url, CastUtil.imageSizes[i], null);
        }
    }

    private void initializeFragmentContent() {
        HandlerFragment fragment = getFragment();
        // Only a fragment whose view exists is refreshed; getFragment creates the fragment if
        // there is none yet.
        if (fragment != null && fragment.getView() != null)
            fragment.onDataRefreshed();
    }

    /**
     * Decides resolution without network work where it can. Media with a video item gives resolved
     * and playable. No video item and no unresolvedVideoUrl gives resolved and unplayable. No
     * video item but a pending URL returns false and leaves the flags unset, so onParseCompleted
     * resolves the URL.
     */
    private boolean isVideoUrlResolved() {
        if (this.isVideoUrlResolved)
            return true;

        // determine if we already have a resolved URL
        if (!this.hasPlayableVideoUrl && (this.media == null || this.media.getVideoMediaItem() == null)) {
            // otherwise, if there's no unresolved URL, mark as resolved unplayable
            if (this.unresolvedVideoUrl == null)
                this.setHasPlayableVideoUrl(false);
        }
        else {
            this.setHasPlayableVideoUrl(true);
        }

        return this.isVideoUrlResolved;
    }

    private void resolvePlayableVideoUrlAsync() {
        // A missing or empty pending URL skips resolution and settles the state as unplayable.
        String url = this.unresolvedVideoUrl != null ? this.unresolvedVideoUrl.toString() : null;

        if (StringUtil.hasText(url)) {
            new UrlResolver(new UrlResolverCallback() {
                @Override
                public void onUrlResolved(Uri uri) {
                    String type;

                    // A resolved URI with no recognised media type means there is no playable
                    // video.
                    if ((type = ResponseUtils.resolveMediaType(uri)) != null) {
                        media.addItem(FileUtil.toUrl(uri.toString()), type);
                        // The added item may not be a video, for example an audio type, so
                        // playability is read back from media rather than assumed.
                        setHasPlayableVideoUrl(media.getVideoMediaItem() != null);
                    }
                    else {
                        setHasPlayableVideoUrl(false);
                    }

                    // The pending URL is cleared once handled.
                    unresolvedVideoUrl = null;
                    initializeFragmentContent();
                }
            }).resolve(url);
        }
        else {
            this.setHasPlayableVideoUrl(false);
            // The fragment is still refreshed so the screen reflects the settled state.
            this.initializeFragmentContent();
        }
    }



    /**
     * Any call marks the state as resolved, whatever value is given.
     */
    private void setHasPlayableVideoUrl(boolean hasVideoUrl) {
        this.hasPlayableVideoUrl = hasVideoUrl;
        this.isVideoUrlResolved = true;
    }

    @Override
    public void clearData() {
        super.clearData();

        // A fresh list rather than null, so getExtraSubtitle and initializePlaylist keep working
        // after a clear.
        this.alternativeRows = new ArrayList<String>();
        this.castImages = null;
        this.imageResourceSet = null;
        this.date = null;
        this.media = null;
        this.playPosition = -1;
        this.unresolvedVideoUrl = null;

        // The resolution flags and cached playlist are reset so the next parse decides playability
        // and builds the playlist again.
        this.hasPlayableVideoUrl = false;
        this.isVideoUrlResolved = false;
        this.playlist = null;
    }

    public URL getAudioUrl() {
        return this.media != null ? this.media.getAudioUrl() : null;
    }

    public String getCastSubtitle() {
        // Falls back to the first extra row, which is the formatted date when one is set.
        return StringUtil.hasText(this.subtitle) ? this.subtitle : this.getExtraSubtitle(0);
    }

    /**
     * The date, when set, takes index 0 in long style for the default locale and shifts the rows
     * down. With a date, index 2 gives alternativeRows[1]; without one, it gives
     * alternativeRows[2]. An index past the end gives null.
     */
    public String getExtraSubtitle(int index) {
        if (this.date != null) {
            if (index == 0)
                return DateFormat.getDateInstance(DateFormat.LONG).format(this.date);
            else
                index--;
        }

        if (index < this.alternativeRows.size()) {
            return this.alternativeRows.get(index);
        }

        return null;
    }

    @Override
    public HandlerFragment getFragment() {

        // Created once and cached until resetFragment drops it.
        if (this.fragment == null) {
            this.fragment = new MediaDetailFragment(this);
        }

        return this.fragment;
    }

    /**
     * get URL for applicable image, or null if none is available.
     */
    public URL getImageUrl(boolean useMediaImages, int size) {
        URL imageUrl = null;

        // Special case - handler with an ImageResourceSet
        if (this.imageResourceSet != null) {
            // does not take size into account
            ImageResourceSet.ImageResourceType types[] = new ImageResourceSet.ImageResourceType[] {
                    ImageResourceSet.ImageResourceType.POSTERIMAGE,
                    ImageResourceSet.ImageResourceType.IMAGE,
                    ImageResourceSet.ImageResourceType.ALBUMART
            };

            // Order of types tried: with media images, ALBUMART, POSTERIMAGE, IMAGE; without,
            // POSTERIMAGE, IMAGE, ALBUMART. The first type with a URL wins.
            int offset = useMediaImages ? 2 : 0; // prefer album art over poster if necessary

            for (int i = 0; i < types.length; i++) {
                if ((imageUrl = this.imageResourceSet.getUrl(types[(offset + i) % types.length])) != null) {
                    break;
                }
            }
        }
        else {
            ImageSet imageSet = null;

            // first try media item with image
            if (this.media != null && (useMediaImages || this.images == null)) {
                // Media item images are searched only when asked for or when the handler has no
                // images; the first item with a non-null set is used.
                for (int i = 0; i < this.media.size(); i++) {
                    MediaSet.MediaItem item = this.media.get(i);
                    if (item.images != null) {
                        imageSet = item.images;
                        break;
                    }
                }
            }

            // if that didn't exist, use the handler's image set
            if (imageSet == null)
                imageSet = this.images;

            if (imageSet != null)
                imageUrl = imageSet.getOptimalUrl(size, 0, null);
        }

        return imageUrl;
    }

    @Override
    public ContentParser getParser() {
        return new DetailParser();
    }

    public ArrayList<PlaylistItem> getPlaylist() {
        return this.playlist;
    }

    public PlaylistItem getPlaylistItem() {
        // Only the first entry is returned; the result is null until initializePlaylist runs.
        return this.playlist != null && this.playlist.size() > 0 ? this.playlist.get(0) : null;
    }

    @Override
    public Class<?> getTargetActivityClass() {
        return MediaDetailActivity.class;
    }

    public URL getVideoUrl() {
        return this.media != null ? this.media.getVideoUrl() : null;
    }

    public boolean hasAudio() {
        return this.getAudioUrl() != null;
    }

    public boolean hasPlayableVideoUrl() {
        return this.hasPlayableVideoUrl;
    }

    public boolean hasVideo() {
        // False until the video state is resolved, even if media already holds a video item.
        return this.hasPlayableVideoUrl();
    }

    public void initializePlaylist() {
        // Built once; later field changes are not reflected until clearData drops the playlist.
        if (this.playlist != null)
            return;

        PlaylistItem item = new PlaylistItem();
        item.appTitle = this.appTitle;
        item.title = this.title;
        item.artist = this.subtitle;
        // alternativeRows and media are the handler's own objects, shared with the item rather
        // than copied.
        item.alternativeRows = this.alternativeRows;
        item.date = this.date;
        item.media = this.media;
        item.lastPlayedPosition = this.playPosition;

        if (item.media != null) {
            Iterator<MediaSet.MediaItem> itr = item.media.iterator();
            while (itr.hasNext()) {
                MediaSet.MediaItem i = itr.next();
                // Media items with no images get the handler's fallback set, which changes those
                // items inside media itself.
                if (i.images == null)
                    i.images = this.getFallbackMediaImages();
            }
        }

        // Items reporting UNKNOWN are treated as online files.
        if (item.downloadState == PlaylistItem.DownloadState.UNKNOWN)
            item.downloadState = PlaylistItem.DownloadState.ONLINE_FILE;

        this.playlist = new ArrayList<PlaylistItem>();
        this.playlist.add(item);
    }

    @Override
    protected void onParseCompleted() {
        // Cast images are rebuilt on every parse, before the video check.
        this.initializeCastImages();

        // A settled state refreshes the fragment now; otherwise the refresh waits for the
        // background resolution.
        if (this.isVideoUrlResolved()) {
            this.initializeFragmentContent();
        }
        else {
            this.resolvePlayableVideoUrlAsync();
        }
    }

    @Override
    public void resetFragment() {
        // The next getFragment call creates a new fragment.
        this.fragment = null;
    }

}
