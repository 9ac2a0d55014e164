/*
 * Shows diagnostic title and value pairs from ApiConfig as a list of rows, plus two button grids
 * that each offer copying or emailing the full debug text. One listener serves all four buttons
 * and tells them apart by view id. It holds the text as it was when the screen was filled. Copy
 * goes through ClipboardActivity; email opens a chooser for a plain-text send intent.
 */
package com.lanmetra.thechurchapp;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ViewUtil;

import java.util.ArrayList;

public class DebugActivity extends BaseActivity {

    private View.OnClickListener createButtonListener(final String debugText) {
        // Holds the activity so the anonymous listener can start activities from it.
        final DebugActivity owner = this;
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // Both grids use the same ids, debugCopy and debugEmail, so one switch covers all
                // four buttons.
                switch (view.getId()) {
                    case R.id.debugCopy:
                        // Passes the text in the textToCopy extra that ClipboardActivity reads.
                        intent = new Intent(owner, ClipboardActivity.class);
                        intent.putExtra("textToCopy", debugText);
                        owner.startActivity(intent);
                        break;
                    case R.id.debugEmail:

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@app-vendor.example"});
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Debug Menu");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, debugText);
                        intent.setType("text/plain");
                        // The chooser lets the user pick the mail app; the subject is fixed and
                        // the body is the debug text.
                        owner.startActivity(Intent.createChooser(intent, owner.getString(R.string.email_chooser)));

                        break;
                }
            }
        };
    }

    private void populateDebugInfo() {
        ViewGroup content = (ViewGroup) findViewById(R.id.debugContent);
        ArrayList<Pair<String, String>> debugInfo = ApiConfig.getDebugInfo();
        // Read once here, so the buttons send the text as it was when the screen opened.
        String debugText = ApiConfig.getDebugText();

        for (Pair<String, String> pair : debugInfo) {
            // One row per pair, in list order, with the title from first and the subtitle from
            // second.
            View v = getLayoutInflater().inflate(R.layout.debug_item, null);
            ViewUtil.setChildText(v, R.id.title, pair.first, false);
            ViewUtil.setChildText(v, R.id.subtitle, pair.second, false);
            content.addView(v);
        }

        View buttonGrid1 = findViewById(R.id.debugOverlay_buttonGrid1);
        View buttonGrid2 = findViewById(R.id.debugOverlay_buttonGrid2);
        View.OnClickListener buttonListener = createButtonListener(debugText);

        buttonGrid1.findViewById(R.id.debugCopy).setOnClickListener(buttonListener);
        buttonGrid1.findViewById(R.id.debugEmail).setOnClickListener(buttonListener);

        buttonGrid2.findViewById(R.id.debugCopy).setOnClickListener(buttonListener);
        buttonGrid2.findViewById(R.id.debugEmail).setOnClickListener(buttonListener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!DeviceUtil.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        setContentView(R.layout.debug);
        populateDebugInfo();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The Up button closes this screen.
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
