/*
 * Shows the settings list for a SettingsHandler. The header and toolbar are set up differently
 * when the host activity is a SettingsActivity. There, onCreateView sets up a collapsing toolbar,
 * and each data refresh places an icon header inside it and registers a listener that shows the
 * title only while the app bar is fully collapsed. In any other host, the icon header becomes a
 * non-selectable list header view. onDataRefreshed runs header, divider and adapter setup in that
 * order, clicks are shifted past header views to index handler rows, and onPause uploads the
 * settings.
 */
package com.lanmetra.thechurchapp.handlers.settings;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lanmetra.thechurchapp.BaseActivity;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.ListHandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.util.ActivityTheme;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.widgets.IconHeaderView;

public class SettingsFragment extends ListHandlerFragment {

    /**
     * Same object as navigationHandler, cast to SettingsHandler. It stays null when the fragment
     * is built through the no-argument constructor.
     */
    private SettingsHandler m_settingsHandler = null;

    private SettingsRowAdapter adapter;
    /**
     * Created once per fragment, so later refreshes reuse and re-arm the same listener rather than
     * registering new ones.
     */
    private TitleScrollListener scrollListener = new TitleScrollListener();

    public SettingsFragment() {
    }

    @SuppressLint("ValidFragment")
    public SettingsFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
        // The handler must be a SettingsHandler; any other NavigationHandler fails this cast with
        // a ClassCastException.
        m_settingsHandler = (SettingsHandler) navigationHandler;
    }

    private void setupHeader() {
        if (navigationHandler != null && navigationHandler.header != null) {

            // Only the ICON style has a case, so every other header style adds no header at all.
            switch (navigationHandler.getHeaderStyle()) {
                case ICON:

                    if (isSettingsActivity()) {
                        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.app_bar);
                        CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) appBarLayout.findViewById(R.id.collapsing_toolbar);
                        ViewGroup headerContainerView = (ViewGroup) collapsingToolbarLayout.findViewById(R.id.toolbar_content);
                        // The empty-container check makes repeated refreshes add the header and
                        // listener only once. Later refreshes just set firstUpdate, so the next
                        // offset callback re-reads the scroll range and re-sends the title.
                        if (headerContainerView.getChildCount() <= 0) {
                            IconHeaderView headerView = createIconHeader();
                            headerContainerView.addView(headerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            ViewUtil.setVisible(collapsingToolbarLayout, true);
                            // Nested scrolling on the list lets scrolling the list collapse and
                            // expand the app bar.
                            ViewCompat.setNestedScrollingEnabled(findContentView(android.R.id.list), true);

                            // Set the scrim color.
                            if (headerView.getScrimColor() != Color.TRANSPARENT) {
                                collapsingToolbarLayout.setContentScrimColor(headerView.getScrimColor());
                            }
                            else {
                                collapsingToolbarLayout.setContentScrim(null);
                            }

                            // The page background takes the header's background colour, so the
                            // area around the list matches the header.
                            ActivityTheme.applyBackgroundColor(getActivity(), containerView, headerView.getBackgroundColor());

                            appBarLayout.addOnOffsetChangedListener(scrollListener);
                        }
                        else {
                            scrollListener.firstUpdate = true;
                        }
                    }
                    else {
                        // The header-count check keeps refreshes from stacking duplicate headers.
                        // Because the header is a list row, adjustPosition subtracts it before row
                        // lookups.
                        if (getListView() != null && getListView().getHeaderViewsCount() <= 0) {
                            getListView().addHeaderView(createIconHeader(), null, false);
                        }
                    }
            }
        }
    }

    private IconHeaderView createIconHeader() {
        return new IconHeaderView.IconHeaderViewBuilder(getActivity())
                .setContainerId(isSettingsActivity() ? R.id.collapsing_background : R.id.header_content)
                .setHeader(navigationHandler.header)
                .setLayout(R.layout.settings_icon_header)
                .build();
    }

    /**
     * Shows the handler's title through showMessage only while the app bar is fully collapsed, and
     * an empty message otherwise. For example, with a total scroll range of 300, an offset of 0
     * (expanded) gives 300 ≠ 0, so the title is cleared. An offset of -300 gives 0, so the title
     * is shown.
     */
    private class TitleScrollListener implements AppBarLayout.OnOffsetChangedListener {
        /**
         * -1 means the range has not been measured yet.
         */
        int scrollRange = -1;
        boolean collapsed = false;
        boolean firstUpdate = true;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // The range is re-read whenever firstUpdate is set, so a refresh picks up the app
            // bar's current range.
            if (scrollRange == -1 || firstUpdate) {
                scrollRange = appBarLayout.getTotalScrollRange();
            }

            boolean isCollapsed = (scrollRange + verticalOffset == 0);
            // showMessage is sent only when the collapsed state flips, except on the first update.
            // That update always sends it, so the title is correct after a refresh even when the
            // state is unchanged.
            if (collapsed != isCollapsed || firstUpdate) {
                showMessage(isCollapsed ? navigationHandler.getTitle() : "");
                collapsed = isCollapsed;

                if (firstUpdate)
                    firstUpdate = false;
            }
        }
    }

    /**
     * Called only from onCreateView inside SettingsActivity. It expects containerView to hold
     * collapsing_toolbar and the activity to be an AppCompatActivity.
     */
    @SuppressWarnings("ConstantConditions")
    private void setupToolbar() {
        ViewGroup collapsingToolbarLayout = (ViewGroup) containerView.findViewById(R.id.collapsing_toolbar);
        ViewUtil.setVisible(collapsingToolbarLayout, true);

        ActivityTheme.applyThemeToGroup(getActivity(), containerView);
        Toolbar toolbar = (Toolbar) collapsingToolbarLayout.findViewById(R.id.toolbar);
        if (toolbar != null) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // The layout's toolbar becomes the action bar, with the up arrow enabled.
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (getActivity() instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) getActivity();
            if (baseActivity.getAppMenu() != null) {
                baseActivity.getAppMenu().hideNotificationGlow();
            }
        }

        // Adjust the y-margins for the status bar
        for (int id : new int[]{ R.id.toolbar, R.id.toolbar_content }) {
            View target = collapsingToolbarLayout.findViewById(id);
            if (target != null && target.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) target.getLayoutParams();
                // The top margin is replaced by, not added to, the status bar height. Only views
                // whose params carry margins are changed.
                params.topMargin = ViewUtil.getStatusBarHeight();
                target.setLayoutParams(params);
            }
        }
    }

    /**
     * This check decides the layout, the layout params, where the header goes, and who sets the
     * title.
     */
    private boolean isSettingsActivity() {
        return getActivity() instanceof SettingsActivity;
    }

    @Override
    public int getLayoutId() {
        return R.layout.settings;
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.settings_row;
    }

    @Override
    public void onDataRefreshed() {
        if (this.navigationHandler != null) {
            // In the settings activity, the icon header style's title is set by the scroll
            // listener instead.
            if (this.navigationHandler.getHeaderStyle() != Header.HeaderStyle.ICON || !isSettingsActivity()) {
                this.showMessage(this.navigationHandler.getTitle());
            }

            this.setupHeader();
            this.hideDividersForMasterSetting();
            this.setupAdapter();
            this.showContent();
        }
    }

    /**
     * One MASTER row anywhere removes dividers for the whole list. The loop stops at the first
     * match, and nothing here restores dividers.
     */
    protected void hideDividersForMasterSetting() {
        if (m_settingsHandler.tableRows != null) {
            for (SettingsRow aSetting : m_settingsHandler.tableRows) {
                if (aSetting.setting != null && aSetting.setting.featureType == Setting.FeatureType.MASTER) {
                    getListView().setDivider(null);
                    getListView().setDividerHeight(0);
                    break;
                }
            }
        }
    }

    @Override
    protected int adjustPosition(int position) {
        return position - getListView().getHeaderViewsCount();
    }

    protected void setupAdapter() {
        // Does nothing while tableRows is null. After a configuration change the adapter is
        // rebuilt against the new activity; otherwise the existing adapter gets the current rows.
        if (m_settingsHandler.tableRows != null) {
            if (DeviceUtil.hasConfigurationChanged(this.getActivity())) {
                this.adapter = null;
            }

            if (this.adapter == null) {
                this.adapter = new SettingsRowAdapter(this.getActivity(), this.getRowLayoutId(), m_settingsHandler);
            }
            else {
                this.adapter.setItems(m_settingsHandler.tableRows);
            }

            this.setListAdapter(this.adapter);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (isSettingsActivity()) {
            setupToolbar();
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions must be adjusted first, or with a list header every click would select the row
        // below the one tapped.
        position = this.adjustPosition(position);

        SettingsRow setting = ((SettingsHandler)this.navigationHandler).tableRows.get(position);
        FragmentActivity activity = this.getActivity();

        // NAVIGATION rows navigate only when their handler is a NavigationHandler. SWITCH rows
        // flip their switch, and any other style ignores the click.
        switch(setting.style) {
            case NAVIGATION:
                if (setting.getHandler() instanceof NavigationHandler)
                    ((NavigationHandler)setting.getHandler()).navigate(activity);
                break;
            case SWITCH:
                if (setting.setting instanceof BooleanSetting) {
                    // Flipping the switch through the adapter fires the switch's checked-change
                    // listener, so a row click stores the value exactly as tapping the switch
                    // does.
                    this.adapter.setToggleChecked(view, !((SwitchCompat) view.findViewById(R.id.toggle_switch)).isChecked());
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Settings are uploaded on every pause, not only when the screen is closed. A fragment
        // recreated through the no-argument constructor has no handler and nothing to upload.
        if (m_settingsHandler != null)
            m_settingsHandler.uploadSettings();
    }

    @Override
    public int getLayoutResId() {
        // SettingsActivity needs a coordinator layout to host the collapsing app bar.
        return isSettingsActivity() ? R.layout.activity_coordinator_layout : super.getLayoutResId();
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.plain_background;
    }

    @Override
    protected boolean showsActionBarShadow() {
        return false;
    }

    @Override
    protected ViewGroup.LayoutParams createLayoutParams() {
        if (isSettingsActivity()) {
            // ScrollingViewBehavior places the list below the AppBarLayout and links its scrolling
            // to collapsing the bar.
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            return params;
        }
        else {
            return super.createLayoutParams();
        }
    }
}
