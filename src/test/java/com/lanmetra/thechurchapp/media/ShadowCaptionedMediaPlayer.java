/*
 * Gives Robolectric's MediaPlayer a track list: a player whose data source ends in .mp4 reports
 * one English WebVTT subtitle track, any other source reports none, and selecting a track has no
 * effect.
 */
package com.lanmetra.thechurchapp.media;

import android.media.MediaFormat;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host part: Robolectric's MediaPlayer reads no tracks from the media. Here the served video
 * (sermon.mp4) carries English WebVTT captions; audio has none.
 */
@Implements(MediaPlayer.class)
public class ShadowCaptionedMediaPlayer extends ShadowMediaPlayer {
    @Implementation
    protected MediaPlayer.TrackInfo[] getTrackInfo() {
        // The source string is read from the shadow's DataSource by reflection; before any data
        // source is set it stays null.
        String source = getDataSource() != null ? ReflectionHelpers.getField(getDataSource(), "dataSource") : null;
        // Null and non-.mp4 sources, such as silence.wav, get an empty array, so code looking for
        // captions finds none.
        if (source == null || !source.endsWith(".mp4")) {
            return new MediaPlayer.TrackInfo[0];
        }
        MediaFormat captions = MediaFormat.createSubtitleFormat("text/vtt", "en");
        // TrackInfo is built by reflection through its (int type, MediaFormat) constructor, giving
        // a single subtitle track at index 0.
        return new MediaPlayer.TrackInfo[] {ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                ClassParameter.from(int.class, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE),
                ClassParameter.from(MediaFormat.class, captions))};
    }

    /**
     * Any index is accepted and not recorded, so a test cannot observe which track was chosen.
     */
    @Implementation
    protected void selectTrack(int index) {
    }
}
