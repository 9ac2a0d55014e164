package com.lanmetra.thechurchapp;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmetra.thechurchapp.api.ApiConfig;
import com.lanmetra.thechurchapp.api.AppLoadListener;
import com.lanmetra.thechurchapp.dataObjects.AppLoadContext;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.AppUtil;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ImageLoader;

import java.util.Calendar;

public class AppUtilityActivity extends AppCompatActivity implements AppLoadListener {

    private void bindSubmitClick() {
        getSubmitButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitCode();
            }
        });
    }

    /**
     * Uses commit(), which writes synchronously, so the code is stored before launchApp runs; for
     * example 'ABC' is saved here and read back by getLastCode the next time the screen opens.
     */
    private void saveLastCode(String lastCode) {
        SharedPreferences.Editor editor = TheChurchApp.getPreferences().edit();
        editor.putString("apputility_last_code", lastCode);
        editor.commit();
    }

    /**
     * Plain text with the no-suggestions flag, so the keyboard does not offer autocorrect words
     * for the code.
     */
    private void setupInput() {
        getInputField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        getInputField().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Send action is routed through the submit button, so both paths
                // reach submitCode; the listener returns true for every action id, so the event
                // counts as handled either way.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                        getSubmitButton().performClick();
                        break;
                }
                return true;
            }
        });
        // Prefills the field with the code saved by the previous submit.
        getInputField().setText(getLastCode());
    }

    private void showVersion() {

        TextView version = (TextView) findViewById(R.id.utility_version);
        // Returns quietly when the layout has no version label.
        if (version == null) {
            return;
        }
        String versionText = String.format(getResources().getString(R.string.utility_version), "3.10.0");
        version.setText(versionText);
    }

    private void showCopyright() {

        TextView copyright = (TextView) findViewById(R.id.utility_copyright);
        if (copyright == null) {
            return;
        }
        // The year comes from the device clock when the screen is created and fills the
        // placeholder in the utility_copyright string.
        Calendar now = Calendar.getInstance();
        String copyrightText = String.format(getResources().getString(R.string.utility_copyright), now.get(Calendar.YEAR));
        copyright.setText(copyrightText);
    }

    private void submitCode() {
        TheChurchApp.resumeSession(this);
        // Uppercased with the default locale before it is saved and launched, so typing 'abc1'
        // stores and launches 'ABC1'.
        String currentCode = getInputField().getText().toString().toUpperCase();
        saveLastCode(currentCode);
        MainActivity.launchApp(currentCode, this, 0);
    }

    private String getLastCode() {
        SharedPreferences sp = TheChurchApp.getPreferences();
        return sp.getString("apputility_last_code", "");
    }

    private EditText getInputField() {
        return (EditText) findViewById(R.id.utility_input);
    }

    private ImageButton getSubmitButton() {
        return (ImageButton) findViewById(R.id.utility_submit);
    }

    private void hideKeyboard() {
        // Keeps the soft keyboard closed when the screen opens, even if the input field takes
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * This activity is the listener passed to loadApp in onCreate; all three callbacks ignore the
     * result.
     */
    @Override
    public void onInstanceLoaded(ApplicationInstance instance) {
        //no action
    }

    @Override
    public void onInstanceLoadFailed(ApplicationInstance instance, AppLoadContext context, Exception error) {
        //no action
    }

    @Override
    public void onInstanceUnloaded(ApplicationInstance instance) {
        //no action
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
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }
        // Starts loading the default app only when no ApplicationInstance is registered, so coming
        // back here with instances already loaded does not load it again.
        if (ApplicationInstance.getInstanceCount() <= 0) {
            ApiConfig.getInstance().loadApp(ApiConfig.APP_KEY, this);
        }
        // setContentView must come before the helpers below, since each of them finds its views
        // with findViewById.
        setContentView(R.layout.utility);
        hideKeyboard();
        bindSubmitClick();
        setupInput();
        showVersion();
        showCopyright();
        ImageLoader.initialize();
        TheChurchApp.incrementLaunchCount();
        // Runs after setupInput, so the input already holds the saved code that submitCode reads.
        if (TheChurchApp.pendingSapHandlers.size() > 0) {
            submitCode();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pops the instance only when the activity is really finishing, not when it is destroyed
        // for a configuration change.
        if (isFinishing()) {
            ApplicationInstance.popInstance();
        }
    }
}
