/*
 * Screen with no UI that copies the textToCopy extra to the clipboard as plain text labelled link,
 * shows a toast with the copied text and closes.
 */
package com.lanmetra.thechurchapp;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lanmetra.util.AppUtil;
import com.lanmetra.util.StringUtil;

public class ClipboardActivity extends AppCompatActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent    = this.getIntent();
        String textToCopy = intent.getStringExtra("textToCopy");

        // A missing or empty extra copies nothing and shows no toast; finish still runs.
        if (StringUtil.isNotEmpty(textToCopy)) {
            ClipboardManager clipboard = (ClipboardManager) TheChurchApp.getAppContext().getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("link", textToCopy);
            clipboard.setPrimaryClip(clip);
            AppUtil.showToast(this, String.format("Copied %s", textToCopy));
        }

        finish();
    }
}
