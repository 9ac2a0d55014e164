// Stand-in for ExoPlayer 2.x (com.google.android.exoplayer2), which Maven Central does not serve.
// Only the members the app calls; playback is handed on to android.media.MediaPlayer.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.accessibility.CaptioningManager;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextRenderer;

import java.util.List;

/**
 * Shows the current subtitle cues, one per line, at the bottom of the view.
 */
public final class SubtitleView extends TextView implements TextRenderer.Output {
    /** The default text size as a fraction of the view's height. */
    private static final float DEFAULT_TEXT_SIZE_FRACTION = 0.0533f;

    private float textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setTextColor(Color.WHITE);
    }

    @Override
    public void onCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        if (cues != null) {
            for (Cue cue : cues) {
                if (cue.text == null) continue;
                if (text.length() > 0) text.append('\n');
                text.append(cue.text);
            }
        }
        setText(text);
    }

    /** Takes the caption colours the user chose in the system settings. */
    public void setUserDefaultStyle() {
        if (Build.VERSION.SDK_INT >= 19 && !isInEditMode()) {
            CaptioningManager captioningManager =
                    (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
            if (captioningManager != null && captioningManager.isEnabled()) {
                CaptioningManager.CaptionStyle style = captioningManager.getUserStyle();
                if (style.hasForegroundColor()) setTextColor(style.foregroundColor);
                if (style.hasBackgroundColor()) setBackgroundColor(style.backgroundColor);
            }
        }
    }

    /** Scales the text by the caption font scale the user chose in the system settings. */
    public void setUserDefaultTextSize() {
        float fontScale = 1f;
        if (Build.VERSION.SDK_INT >= 19 && !isInEditMode()) {
            CaptioningManager captioningManager =
                    (CaptioningManager) getContext().getSystemService(Context.CAPTIONING_SERVICE);
            if (captioningManager != null && captioningManager.isEnabled()) {
                fontScale = captioningManager.getFontScale();
            }
        }
        textSizeFraction = DEFAULT_TEXT_SIZE_FRACTION * fontScale;
        applyTextSize(getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyTextSize(h);
    }

    private void applyTextSize(int height) {
        if (height > 0) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, height * textSizeFraction);
        }
    }
}
