// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.trackselection;

/**
 * Selects tracks by its Parameters; the player selects the text track in the preferred language.
 */
public class DefaultTrackSelector extends TrackSelector {
    /**
     * Immutable selection preferences.
     */
    public static final class Parameters {
        /** ISO 639 language code of the preferred text track, or null. */
        public final String preferredTextLanguage;

        public Parameters() {
            this(null);
        }

        private Parameters(String preferredTextLanguage) {
            this.preferredTextLanguage = preferredTextLanguage;
        }

        public Parameters withPreferredTextLanguage(String preferredTextLanguage) {
            return new Parameters(preferredTextLanguage);
        }
    }

    private volatile Parameters parameters = new Parameters();

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }

    public Parameters getParameters() {
        return parameters;
    }

    public void setParameters(Parameters params) {
        this.parameters = params;
    }
}
