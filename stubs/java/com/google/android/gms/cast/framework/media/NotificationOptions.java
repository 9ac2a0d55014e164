// Stand-in for the Google Cast SDK (play-services-cast / play-services-cast-framework 16.x), which
// Maven Central does not serve. No device can be had here: sessions are started and ended through
// SessionManager, and RemoteMediaClient plays the loaded media on a simulated receiver.
package com.google.android.gms.cast.framework.media;

import java.util.ArrayList;
import java.util.List;

/**
 * The cast media notification: its actions, icon, the activity it opens and the skip step.
 */
public class NotificationOptions {
    private List<String> actions = new ArrayList<>();
    private int[] compatActionIndices = new int[0];
    private int smallIconDrawableResId;
    private String targetActivityClassName;
    private long skipStepMs = 30000L;

    private NotificationOptions() {
    }

    public List<String> getActions() {
        return actions;
    }

    public int[] getCompatActionIndices() {
        return compatActionIndices;
    }

    public int getSmallIconDrawableResId() {
        return smallIconDrawableResId;
    }

    public String getTargetActivityClassName() {
        return targetActivityClassName;
    }

    public long getSkipStepMs() {
        return skipStepMs;
    }

    public static final class Builder {
        private final NotificationOptions options = new NotificationOptions();

        /** compatActionIndices index into actions: the ones shown in the compact view. */
        public Builder setActions(List<String> actions, int[] compatActionIndices) {
            for (int index : compatActionIndices) {
                if (index < 0 || index >= actions.size()) {
                    throw new IllegalArgumentException("Index " + index + " in compatActionIndices out of range: [0, " + (actions.size() - 1) + "]");
                }
            }
            options.actions = new ArrayList<>(actions);
            options.compatActionIndices = compatActionIndices.clone();
            return this;
        }

        public Builder setSmallIconDrawableResId(int resId) {
            options.smallIconDrawableResId = resId;
            return this;
        }

        public Builder setTargetActivityClassName(String className) {
            options.targetActivityClassName = className;
            return this;
        }

        public Builder setSkipStepMs(long skipStepMs) {
            options.skipStepMs = skipStepMs;
            return this;
        }

        public NotificationOptions build() {
            return options;
        }
    }
}
