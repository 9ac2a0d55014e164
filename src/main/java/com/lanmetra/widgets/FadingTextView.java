package com.lanmetra.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * TextView whose text changes cross-fade: the old text fades out, the new one fades in. Text set
 * while the view is not shown changes at once.
 */
public class FadingTextView extends AppCompatTextView {
    private static final long FADE_DURATION = 150;

    private boolean initialized = false;
    private CharSequence pendingText;
    private BufferType pendingType;

    public FadingTextView(Context context) {
        super(context);
        initialized = true;
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialized = true;
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialized = true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor sets text before this class is initialized.
        if (!initialized || !isShown() || TextUtils.equals(text, getText())) {
            if (initialized) {
                animate().cancel();
                setAlpha(1f);
            }
            super.setText(text, type);
            return;
        }

        pendingText = text;
        pendingType = type;
        animate().alpha(0f).setDuration(FADE_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                FadingTextView.super.setText(pendingText, pendingType);
                animate().alpha(1f).setDuration(FADE_DURATION);
            }
        });
    }
}
