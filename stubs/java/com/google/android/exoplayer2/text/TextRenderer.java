// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.text;

import java.util.List;

/**
 * Renders the text (subtitle) track; its Output receives the cues to show.
 */
public final class TextRenderer {
    private TextRenderer() {
    }

    public interface Output {
        /** The cues to show now; an empty list clears them. */
        void onCues(List<Cue> cues);
    }
}
