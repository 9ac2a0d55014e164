package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

/**
 * The player as a MediaSet sees it: whether it plays locally or on a cast device, which decides
 * the media item the set offers.
 */
public interface MediaPreferenceDelegate {
    boolean prefersLocalPlayback(MediaSet set);

    boolean isLocalPlayback();

    boolean isCastable();

    boolean isPlayerActive();
}
