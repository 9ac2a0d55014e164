/*
 * Lists inbox rows through InboxRowAdapter and adds a "show more" footer while the handler reports
 * canLoadMore. It swaps in inbox layouts for the empty and disabled error states, and in the
 * disabled state wires a settings button to the handler's settingsUrl. Each data refresh reloads
 * the saved read time before the base binds rows, so unread styling follows the latest stored
 * value. Later pages come back through refreshAfterPageLoad, called by InboxHandler after a page
 * parses or fails.
 */
package com.lanmetra.thechurchapp.handlers.inbox;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.common.BaseHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.settings.SettingsHandler;
import com.lanmetra.thechurchapp.handlers.table.PlainTableView;
import com.lanmetra.util.DeviceUtil;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.glide.GlideHelper;

public class InboxListFragment extends PlainTableView
{
    /**
     * At most one footer is kept: updateFooter removes the current one before deciding whether to
     * add a new one.
     */
    private View footerView = null;

    @Override
    public int getLayoutId()
    {
        return R.layout.inbox;
    }

    /**
     * The row layout that is handed to InboxRowAdapter.
     */
    @Override
    public int getRowLayoutId()
    {
        return R.layout.inbox_row;
    }

    private InboxRowAdapter adapter = null;
    /**
     * Set only by the constructor that takes a handler.
     */
    private InboxHandler inboxHandler = null;

    public InboxListFragment()
    {
        super();
    }

    public InboxListFragment(NavigationHandler handler)
    {
        super(handler);
        this.inboxHandler = (InboxHandler) handler;
    }

    @Override
    protected boolean showErrorState(BaseHandler.ErrorState errorState) {
        boolean r = super.showErrorState(errorState);
        // The settings button is wired only when the base actually showed the state and that state
        // is DISABLED.
        if (r && errorState == BaseHandler.ErrorState.DISABLED) {
            Button button = (Button) this.errorView.findViewById(R.id.edit_settings_button);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationHandler nav = NavigationHandler.CreateHandler("settings", inboxHandler.settingsUrl);
                    nav.navigate(getActivity());
                }
            });
            // Without a settings URL the button is hidden, so its listener cannot be triggered.
            if (inboxHandler == null || inboxHandler.settingsUrl == null) {
                button.setVisibility(View.GONE);
            }
        }
        return r;
    }

    @Override
    protected boolean canAutoLoad() {
        // Also reports true when the notifications setting has changed since the handler's last
        // loadData, e.g. turned on after the disabled screen was shown.
        return super.canAutoLoad() || (inboxHandler != null && inboxHandler.inboxEnabled != SettingsHandler.notificationsEnabled(null));
    }

    @Override
    protected int getErrorLayoutId(BaseHandler.ErrorState errorState) {
        switch (errorState) {
            case EMPTY:
                return R.layout.inbox_error_empty;
            case DISABLED:
                return R.layout.inbox_error_disabled;
            default:
                return super.getErrorLayoutId(errorState);
        }
    }

    private void updateFooter() {
        if (getListView() == null) return;

        // Removing first keeps repeated calls from stacking footers under the list.
        if (getListView().getFooterViewsCount() > 0) {
            getListView().removeFooterView(footerView);
        }

        footerView = inboxHandler.canLoadMore ? createFooterView() : null;
        // Added with null data and isSelectable false, so the footer row itself does not react as
        // a list item.
        if (footerView != null) getListView().addFooterView(footerView, null, false);
    }

    private View createFooterView() {
        ViewGroup v = (ViewGroup) ViewUtil.inflateLayout(R.layout.inbox_list_footer, null, getActivity());
        final Button showMoreButton = (Button) v.findViewById(R.id.show_more_button);
        final ProgressBar loadingView = (ProgressBar) v.findViewById(R.id.show_more_loading);
        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swaps the button for the spinner; the footer is rebuilt by
                // refreshAfterPageLoad once the next page parses or fails.
                inboxHandler.loadMore();
                ViewUtil.animateVisibility(showMoreButton, false, getActivity());
                ViewUtil.animateVisibility(loadingView, true, getActivity());
            }
        });
        // Every new footer starts with the button visible and the spinner invisible, which resets
        // the loading look after each page.
        showMoreButton.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.INVISIBLE);
        return v;
    }

    /**
     * Called after a later page parses or fails: rebinds all rows, then re-adds the footer only
     * if canLoadMore.
     */
    public void refreshAfterPageLoad() {
        adapter.setItems(inboxHandler.tableRows);
        updateFooter();
    }

    @Override
    public void onDataRefreshed() {
        if (this.inboxHandler != null) {
            // Reloads the read time before super binds rows, so the adapter's unread check uses
            // the stored value.
            InboxHandler.loadSavedReadTime();
            updateFooter();
        }

        super.onDataRefreshed();
    }

    @Override
    protected void updateTableAdapter() {
        if(inboxHandler.tableRows != null) {
            // On tablets a new adapter is built on every update instead of reusing the old one.
            if (DeviceUtil.isTablet(getActivity())) adapter = null;
            if(adapter != null) {
                adapter.setItems(inboxHandler.tableRows);
            } else {
                adapter = new InboxRowAdapter(getActivity(), GlideHelper.with(this), getRowLayoutId(), inboxHandler.tableRows);
            }

            setListAdapter(adapter);
        }
    }
}
