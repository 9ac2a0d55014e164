/*
 * Builds a newly inflated row view for each settings row, choosing the layout by row style. It
 * then binds the names, text inputs, thumbnail and toggle switch. Rows are read from
 * SettingsHandler.tableRows, and every row shares the handler's itemsEnabled flag. While the flag
 * is false, non-master rows are dimmed and their switches are not clickable. Toggling the master
 * switch saves it, updates the flag and redraws every row. SettingsFragment calls setToggleChecked
 * when a switch row is clicked.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.BaseArrayAdapter;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.app.AppHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.AppHandlerUtils;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cache.LocalCache;
import com.lanmetra.widgets.EditTextIme;

import java.util.List;

public class SettingsRowAdapter<T> extends BaseArrayAdapter<T> {

    private SettingsHandler settingsHandler = null;
    private Context context = null;

    public SettingsRowAdapter(Context context, int resourceId, SettingsHandler handler) {
        // Shows a copy of handler.tableRows. getView also reads rows directly from the handler, so
        // both must hold the same rows.
        super(context, resourceId, (List<? extends T>) handler.tableRows);
        this.context = context;

        this.settingsHandler = handler;
    }

    private int getRowLayoutId(SettingsRow setting) {
        // A null row falls back to NONE, which uses the plain settings_row layout.
        SettingsRow.RowStyle rowStyle = setting != null ? setting.style : SettingsRow.RowStyle.NONE;
        switch (rowStyle) {
            case HEADER:
                return R.layout.settings_row_header;
            case SWITCH:
                return R.layout.settings_toggle_row;
            case TEXT_INPUT:
                return R.layout.settings_text_input;
            case NONE:
            case NAVIGATION:
            default:
                return R.layout.settings_row;
        }
    }

    /**
     * Fills the row's text fields. A TEXT_INPUT row gets editable fields tied to its string
     * settings, and any other style gets name and alternative text.
     */
    private void bindRowContent(final SettingsRow setting, View rowView) {
        // If this is the master switch, we need to update the on/off text to represent
        // whether or not other switches are enabled.
        if (setting.setting != null && setting.setting.featureType == Setting.FeatureType.MASTER) {
            // Each bind recomputes the master row's name from itemsEnabled, so the name tracks the
            // flag after notifyDataSetChanged.
            setting.setName(context.getResources().getString(settingsHandler.itemsEnabled ? R.string.on : R.string.off));
        }

        // Determine the row style.
        SettingsRow.RowStyle rowStyle = setting != null ? setting.style : SettingsRow.RowStyle.NONE;
        switch (rowStyle) {
            case TEXT_INPUT:
                // At most two string settings are bound: the first to row_name, the second to
                // row_alt. With three settings the third is not shown; with none, the fields are
                // left untouched.
                int[] ids = { R.id.row_name, R.id.row_alt };
                int settingCount = setting.settings != null ? setting.settings.size() : 0;
                int imax = Math.min(ids.length, settingCount);

                for (int i = 0; i < imax; ++i) {
                    final StringSetting curSetting = (StringSetting)setting.settings.get(i);

                    // The initial text is set before the text watcher is attached, so filling the
                    // field does not write back into the setting.
                    ViewUtil.setChildText(rowView, ids[i], curSetting.getStringValue(), false);

                    final EditTextIme editText = (EditTextIme)rowView.findViewById(ids[i]);
                    editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // The Done action hides the keyboard and drops focus. Returning false
                            // leaves the default editor handling in place.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                InputMethodManager imm = (InputMethodManager) TheChurchApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                editText.clearFocus();
                            }

                            return false;
                        }
                    });

                    editText.setOnImeListener(new EditTextIme.OnImeKeyListener() {
                        @Override
                        public void onImeKey(int keyCode, KeyEvent event) {
                            // Focus is cleared when the back key is released or enter is pressed.
                            if ((event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                                    || (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {
                                editText.clearFocus();
                            }
                        }
                    });

                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            // Do nothing
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // The setting is updated on every change, so it always mirrors the
                            // field's current text.
                            curSetting.setStringValue(s.toString());
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Do nothing
                        }
                    });
                }
                break;
            default:
                ViewUtil.setChildText(rowView, R.id.row_name, setting.getName(), true);
                // A non-empty sapPropertyKey replaces the row's own alternative text with the
                // current application instance's constant for that key.
                ViewUtil.setChildText(rowView, R.id.row_alt, StringUtil.isNotEmpty(setting.sapPropertyKey)
                        ? ApplicationInstance.getCurrentInstance().getConstant(setting.sapPropertyKey)
                        : setting.getAlternative(), true);
                break;
        }
    }

    /**
     * Sets the row thumbnail, hiding the row indicator when no image is available.
     */
    private void bindThumbnail(SettingsRow setting, View rowView) {
        ImageView thumbnailView = (ImageView) rowView.findViewById(R.id.row_thumbnail);
        if (thumbnailView != null) {

            // Try to set the image, if a small enough image is available
            String thumbnailUri = setting.getOptimalKey(thumbnailView.getLayoutParams().width, 0, null);
            if (thumbnailUri != null) {
                Bitmap bmp = LocalCache.getCachedBitmap(thumbnailUri, thumbnailView.getLayoutParams().width);
                thumbnailView.setImageBitmap(bmp);
            }

            // If no image is available, hide the indicator on the right side of the row
            else {
                View arrowView = rowView.findViewById(R.id.row_indicator);
                arrowView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Adds a toggle switch to the setting container if this setting is a boolean setting.
     */
    private void bindToggle(SettingsRow setting, View rowView) {
        if (setting != null && setting.setting instanceof BooleanSetting) {
            final ViewGroup settingContainer = (ViewGroup) rowView.findViewById(R.id.setting_control_container);

            // Themed through an AppCompat light wrapper, so the switch gets AppCompat styling
            // whatever the adapter context's theme is.
            ContextThemeWrapper contextThemeWrapper =
                    new ContextThemeWrapper(getContext(), android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);

            SwitchCompat toggleSwitch = new SwitchCompat(contextThemeWrapper);

            // If the row lacks a container, the switch is still built and wired but never shown,
            // and setToggleChecked will not find it.
            if (settingContainer != null) {
                settingContainer.addView(toggleSwitch);
            }

            // A focusable child would take clicks away from the ListView row, so the switch is
            // kept non-focusable and row clicks still reach onItemClick.
            toggleSwitch.setFocusable(false);
            // The id is how setToggleChecked and SettingsFragment locate the switch in a row view.
            toggleSwitch.setId(R.id.toggle_switch);

            final BooleanSetting bs = (BooleanSetting) setting.setting;

            // A feature switch is only clickable while the items are enabled
            if (bs.featureType != Setting.FeatureType.MASTER) {
                toggleSwitch.setClickable(settingsHandler.itemsEnabled);
                toggleSwitch.setFocusable(!settingsHandler.itemsEnabled);
            }

            // The location switch shows whether fine-location permission is granted, not a stored
            // value.
            boolean isChecked = bs.featureType == Setting.FeatureType.LOCATION
                    ? TheChurchApp.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) : bs.getBooleanValue();

            toggleSwitch.setChecked(isChecked);
            // The listener is attached after the initial setChecked, so binding does not fire it.
            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // The location switch opens the location settings instead of storing a value.
                    if (bs.featureType == Setting.FeatureType.LOCATION) {
                        NavigationHandler.navigate("locationSettings", null, getContext());
                    }
                    else {
                        bs.setBooleanValue(isChecked);

                        // The master switch is saved right away and enables or disables the other rows.
                        if (bs.featureType == Setting.FeatureType.MASTER) {
                            bs.saveValue();

                            // Turning the master switch on for a row with an appKey registers push
                            // notifications, but only when the associated app handler supports
                            // them and is not yet registered.
                            if (isChecked && bs.appKey != null) {
                                AppHandler appHandler = settingsHandler.getAssociatedAppHandler();
                                if (appHandler != null) {
                                    if (!AppHandlerUtils.isPushRegistered(appHandler) && appHandler.supportsPushNotifications()) {
                                        AppHandlerUtils.registerForPush(appHandler);
                                    }
                                }
                            }

                            settingsHandler.itemsEnabled = isChecked;
                            // Redraws every row so dimming, switch clickability and the master
                            // on/off label follow the new flag.
                            notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets the row's switch if it has one. A real change fires the switch's listener, so the value
     * is stored as if the user had tapped it.
     */
    public void setToggleChecked(View rowView, boolean isChecked) {
        SwitchCompat toggleSwitch = (SwitchCompat) rowView.findViewById(R.id.toggle_switch);
        if (toggleSwitch != null) {
            toggleSwitch.setChecked(isChecked);
        }
    }

    /**
     * Get a view for the given row in the table.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are read from the handler rather than from the adapter's own items, and a null row
        // is shown as an empty SettingsRow.
        SettingsRow setting = settingsHandler.tableRows.get(position);
        if (setting == null) {
            setting = new SettingsRow();
        }

        // A fresh view is inflated on every call and convertView is never reused, so listeners
        // from earlier binds are never carried over.
        View rowView = ViewUtil.inflateLayout(getRowLayoutId(setting), null, getContext());

        if (setting.setting != null) {
            if (setting.setting.featureType != Setting.FeatureType.MASTER) {
                // While items are disabled, non-master rows are drawn at 25% opacity; the master
                // row instead gets its own background colour. Rows without a setting are never
                // dimmed.
                ViewUtil.setViewAlpha(rowView, settingsHandler.itemsEnabled ? 1.0f : 0.25f);
            }
            else {
                rowView.setBackgroundColor(ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.settings_row_master_background));
            }
        }

        bindRowContent(setting, rowView);
        bindThumbnail(setting, rowView);
        bindToggle(setting, rowView);

        return rowView;
    }
}
