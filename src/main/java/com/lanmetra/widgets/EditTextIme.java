package com.lanmetra.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * EditText that reports keys before the input method handles them (Back closing the keyboard,
 * Enter), so a field can end editing.
 */
public class EditTextIme extends AppCompatEditText {
    public interface OnImeKeyListener {
        void onImeKey(int keyCode, KeyEvent event);
    }

    private OnImeKeyListener imeListener;

    public EditTextIme(Context context) {
        super(context);
    }

    public EditTextIme(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextIme(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnImeListener(OnImeKeyListener listener) {
        this.imeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (imeListener != null) {
            imeListener.onImeKey(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
