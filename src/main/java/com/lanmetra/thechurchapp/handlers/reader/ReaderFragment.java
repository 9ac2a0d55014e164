/*
 * Shows a pager of pages next to a right-side drawer that lists the same table rows, and keeps the
 * two in step through the shared ReaderHandler: its tableRows, its selectedIndex and its read
 * flags. onDataRefreshed builds the pager adapter once and sets up the drawer. After that, page
 * swipes (the page listener) and drawer row clicks (onClick) each mark the old row read, move
 * selectedIndex, mark the new row read and restyle it. The activity chrome and the drawer menu
 * button appear on touches and taps and hide 3 seconds later through messages posted to a handler
 * that holds the fragment only weakly. Scrolling hides them at once unless a share is in progress.
 */
package com.lanmetra.thechurchapp.handlers.reader;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.thechurchapp.handlers.browser.BrowserContentHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.table.TableRow;
import com.lanmetra.util.SharingData;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.StringUtil;
import com.lanmetra.util.glide.GlideHelper;
import com.lanmetra.widgets.TCAShareActionProvider;
import com.lanmetra.widgets.appMenu.AppMenu;

import java.lang.ref.WeakReference;

public class ReaderFragment extends BaseReaderFragment implements ReaderPagerAdapter.Listener, ReaderTableAdapter.Listener {
    /**
     * Receives the delayed auto-hide messages. It reaches the fragment through a WeakReference, so
     * a pending message does not keep the fragment reachable, and a message that arrives after the
     * fragment was collected is dropped.
     */
    private static class WeakMessageHandler extends Handler {
        private final WeakReference<ReaderFragment> fragmentRef;

        WeakMessageHandler(ReaderFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ReaderFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }

            // AUTOHIDE_CHROME hides the activity chrome and AUTOHIDE_MENU fades out the drawer
            // menu button; any other code is ignored.
            switch (msg.what) {
                case AUTOHIDE_CHROME:
                    fragment.setChromeVisible(false);
                    break;
                case AUTOHIDE_MENU:
                    fragment.setMenuButtonVisible(false);
                    break;
            }
        }
    }

    /**
     * Message codes for the two auto-hide actions. scheduleAutoHide posts both with the same
     * delay, and cancelAutoHide removes both.
     */
    private static final int AUTOHIDE_CHROME = 1;
    private static final int AUTOHIDE_MENU = 2;
    /**
     * Created when the field is initialised, so it exists before any lifecycle call;
     * cancelAutoHide uses it without a null check.
     */
    private Handler autoHideHandler = new WeakMessageHandler(this);
    /**
     * Set by the share listener and cleared in onResume. While it is set, onContentScrolled leaves
     * the chrome and the menu button as they are.
     */
    private boolean shareInProgress = false;
    private DrawerLayout drawerLayout = null;
    /**
     * Tracked by the drawer listener so that a drawer rebuilt in onDataRefreshed is opened again
     * if it was open before.
     */
    private boolean drawerOpen = false;
    private ReaderTableAdapter tableAdapter = null;
    /**
     * The navigation handler seen as a ReaderHandler. Its selectedIndex, tableRows and read flags
     * are the state that the pager and the drawer list share.
     */
    private ReaderHandler readerHandler = null;
    /**
     * Sharing data of the page shown last. onPageShown compares it by reference, so the options
     * menu is rebuilt only when a different sharing object arrives.
     */
    private SharingData shareData = null;

    @Override
    protected boolean showsActionBarShadow() {
        return false;
    }

    public ReaderFragment(){
    }

    /**
     * The cast below requires the handler to be a ReaderHandler; any other type throws
     * ClassCastException here.
     */
    @SuppressLint("ValidFragment")
    public ReaderFragment(NavigationHandler navigationHandler){
        super(navigationHandler);
        readerHandler = (ReaderHandler)navigationHandler;
    }

    /**
     * When the share action fires, this marks a share as in progress and cancels the pending
     * auto-hide messages, so the chrome and the menu button are not hidden in the middle of the
     * share.
     */
    private TCAShareActionProvider.OnShareListener createShareListener() {
        return new TCAShareActionProvider.OnShareListener() {
            @Override
            public void onShare() {
                shareInProgress = true;
                cancelAutoHide();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from sharing: scrolling hides the chrome and the menu button again.
        shareInProgress = false;
    }

    /**
     * Keeps the drawer list in step with swipes. The old row is marked read and restyled as
     * unselected before selectedIndex moves. Then the new row is marked read and bound as
     * selected, which scrolls the list to it, and the controls are refreshed.
     */
    private ViewPager.SimpleOnPageChangeListener createPageListener() {
        return new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // item marked as read when loaded into the pager
                int oldPosition = readerHandler.selectedIndex;
                // On the first swipe selectedIndex may still be negative; markItemRead ignores
                // negative indices.
                markItemRead(oldPosition);
                TableRow selectedRow = readerHandler.tableRows.get(position);
                readerHandler.selectedIndex = position;
                readerHandler.setItemRead(selectedRow);
                onBindRow(readerHandler.selectedIndex, findCellFrame(position), selectedRow);
                refreshControls();
            }
        };
    }

    /**
     * False whenever the host is not a FullscreenFragmentActivity.
     */
    private boolean isFullscreen() {
        return getActivity() instanceof FullscreenFragmentActivity
                && ((FullscreenFragmentActivity)getActivity()).isFullscreenMode();
    }

    /**
     * Rows that are read and not selected drop the name, date and alt views to 50% opacity. The
     * selected row stays at full opacity even if it is read. A null container means the row is not
     * on screen, so there is nothing to restyle.
     */
    private void updateRowStyle(View rowContainer, TableRow row, boolean selected) {
        if (rowContainer == null) {
            return;
        }

        boolean readItem = !selected && readerHandler.isItemRead(row);

        for (int viewId: new int[]{R.id.row_name, R.id.row_date, R.id.row_alt}){
            ViewUtil.setViewAlpha(rowContainer.findViewById(viewId), readItem ? 0.5f : 1.0f);
        }
        rowContainer.setSelected(selected);
        ViewUtil.setViewAlpha(rowContainer.findViewById(R.id.cell_container), 1.0f);
    }

    private void setMenuButtonVisible(boolean visible) {
        ViewUtil.animateVisibility(findContentView(R.id.drawer_menu_button), visible, getActivity());
    }

    /**
     * A negative index, meaning no row is selected yet, is skipped. Any other index must lie
     * within tableRows, because get throws otherwise.
     */
    private void markItemRead(int index) {
        if (index < 0) {
            return;
        }
        TableRow row = readerHandler.tableRows.get(index);
        readerHandler.setItemRead(row);
        updateRowStyle(findCellFrame(index), row, false);
    }

    /**
     * Maps an adapter position to its on-screen row. It returns null when there is no list or the
     * position is outside the visible range. The child index is offset by the first visible
     * position: with rows 10 to 15 visible, position 12 is child 2. The method returns that
     * child's cell_frame_1 view.
     */
    private View findCellFrame(int position) {
        ListView listView = getListView();
        if (listView == null
                || listView.getFirstVisiblePosition() > position
                || position > listView.getLastVisiblePosition()) {
            return null;
        }

        View rowView = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (rowView != null) {
            return rowView.findViewById(R.id.cell_frame_1);
        }
        return null;
    }

    /**
     * Cancels first, so repeated touches restart the timer instead of stacking messages. The
     * chrome and the menu button both hide 3000 ms after the last call.
     */
    public void scheduleAutoHide() {
        cancelAutoHide();
        if (autoHideHandler != null) {
            Message autoHideChrome = autoHideHandler.obtainMessage(AUTOHIDE_CHROME);
            autoHideHandler.sendMessageDelayed(autoHideChrome, 3000L);
            Message autoHideMenu = autoHideHandler.obtainMessage(AUTOHIDE_MENU);
            autoHideHandler.sendMessageDelayed(autoHideMenu, 3000L);
        }
    }

    public void cancelAutoHide() {
        autoHideHandler.removeMessages(AUTOHIDE_CHROME);
        autoHideHandler.removeMessages(AUTOHIDE_MENU);
    }

    /**
     * Used after a page change: the chrome is hidden at once, the menu button is shown, and the
     * button hides again after the auto-hide delay.
     */
    public void refreshControls() {
        setChromeVisible(false);
        setMenuButtonVisible(true);
        scheduleAutoHide();
    }

    @Override
    public int getLayoutId() {
        return R.layout.table_drawer;
    }

    /**
     * A row counts as selected when its position equals selectedIndex, and only the selected row
     * is scrolled into view in the list.
     */
    @Override
    public void onBindRow(int position, View cell, TableRow tableRow) {
        boolean selected = position == readerHandler.selectedIndex;
        // list item marked as read when deselected
        updateRowStyle(cell, tableRow, selected);

        if (selected && getListView() != null) {
            getListView().smoothScrollToPosition(position);
        }
    }

    @Override
    public void onPageTouched(View cell, MotionEvent event) {
    }

    /**
     * Rows without a handler are ignored. The handler is cast to BrowserContentHandler, so any
     * other handler type throws. A null or empty title shows as an empty message.
     */
    @Override
    public void onPageShown(TableRow tableRow) {
        if (tableRow.getHandler() == null) {
            return;
        }

        BrowserContentHandler contentHandler = (BrowserContentHandler)tableRow.getHandler();

        showMessage(StringUtil.isNotEmpty(contentHandler.title) ? contentHandler.title : "");

        if (shareData != contentHandler.sharingData) {
            shareData = contentHandler.sharingData;
            invalidateMenu();
        }
    }

    /**
     * The chrome is shown when loading completed and hidden otherwise, and in both cases the
     * auto-hide timer restarts.
     */
    @Override
    public void onPageLoadComplete(boolean complete) {
        setChromeVisible(complete);
        scheduleAutoHide();
    }

    /**
     * Does nothing when the host activity is not a FullscreenFragmentActivity.
     */
    public void setChromeVisible(boolean visible) {
        if (getActivity() instanceof FullscreenFragmentActivity) {
            ((FullscreenFragmentActivity)getActivity()).setChromeVisible(visible);
        }
    }

    @Override
    public void onDataRefreshed() {
        // try to snap to the selected index after the list is refreshed
        scrollFraction = readerHandler.tableRows != null ? readerHandler.selectedIndex /(float)readerHandler.tableRows.size() : 0;
        // scrollFraction, computed just above as selectedIndex over the row count, is set before
        // this call so the snap can use it. Index 5 of 20 rows gives 0.25, and a null rows list
        // gives 0.
        super.onDataRefreshed();

        ViewPager pager = (ViewPager)findContentView(R.id.viewPager);
        // The first refresh creates the adapter, jumps to selectedIndex without animation and only
        // then adds the page listener, so this first jump does not go through onPageSelected.
        // Later refreshes only notify the existing adapter, so the listener is added once.
        if (pager.getAdapter() != null) {
            pager.getAdapter().notifyDataSetChanged();
        } else {
            ReaderPagerAdapter pagerAdapter = new ReaderPagerAdapter(getActivity(), readerHandler);
            pagerAdapter.setListener(this);
            pager.setAdapter(pagerAdapter);
            pager.setCurrentItem(readerHandler.selectedIndex, false);
            pager.addOnPageChangeListener(createPageListener());
        }

        // Menu button clicks are routed to onClick, which opens the drawer.
        View menuButton = findContentView(R.id.drawer_menu_button);
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        // The drawer is set up only when the root content view is a DrawerLayout. It is locked
        // closed so the user cannot swipe it open, and it opens only programmatically from the
        // menu button. While it is open, the app menu drawer is locked through AppMenu, and it is
        // unlocked again when this drawer closes.
        if (contentView instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout)contentView;
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerLayout.setScrimColor(
                    ContextCompat.getColor(TheChurchApp.getAppContext(), R.color.table_drawer_scrim));
            drawerLayout.setDrawerShadow(R.drawable.shadow_drawermenu_left, Gravity.RIGHT);
            drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerClosed(View drawerView) {
                    drawerOpen = false;
                    AppMenu.setDrawerLocked(getActivity(), false);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    drawerOpen = true;
                    AppMenu.setDrawerLocked(getActivity(), true);
                }
            });
            drawerLayout.setFocusableInTouchMode(false);
            // Restores a drawer that was open before the views were rebuilt.
            if (drawerOpen) {
                drawerLayout.openDrawer(Gravity.RIGHT);
            }
        } else{
            drawerLayout = null;
        }

        // hide chrome in landscape
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setChromeVisible(false);
        }
    }

    /**
     * Shows only the menu button, not the chrome, and restarts the auto-hide timer.
     */
    @Override
    public void onContentTouched() {
        setMenuButtonVisible(true);
        scheduleAutoHide();
    }

    /**
     * Returns true only when it closed an open drawer, so that back press is consumed and goes no
     * further.
     */
    @Override
    public boolean consumeBackPress() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    /**
     * Builds a new adapter on every call. The loading row is shown on any rebuild after the first
     * or while a refresh runs. Nothing is built while tableRows is null.
     */
    @Override
    protected void updateTableAdapter() {
        if (readerHandler.tableRows == null) {
            return;
        }

        boolean showLoading = this.tableAdapter != null || isRefreshing();
        this.tableAdapter = new ReaderTableAdapter(getActivity(), getListView(), this,
                GlideHelper.with(this), getRowLayoutId(), readerHandler.tableRows);
        this.tableAdapter.setListener(this);
        this.tableAdapter.showLoading = showLoading;
        setListAdapter(this.tableAdapter);
    }

    /**
     * Views accepted by acceptClick are handled as drawer rows, with the TableRow taken from the
     * view tag. Clicking the row that is already selected only closes the drawer. Otherwise, the
     * drawer menu button opens the drawer.
     */
    @Override
    public void onClick(View v) {
        if (acceptClick(v)) {
            TableRow row = (TableRow)v.getTag();
            int newIndex = readerHandler.tableRows.indexOf(row);
            if (newIndex != readerHandler.selectedIndex) {
                int oldIndex = readerHandler.selectedIndex;
                markItemRead(oldIndex);
                readerHandler.selectedIndex = newIndex;
                readerHandler.setItemRead(row);
                onBindRow(readerHandler.selectedIndex, v, row);

                if (tableAdapter != null) {
                    ViewPager pager = (ViewPager)findContentView(R.id.viewPager);
                    if (pager != null) {
                        // avoid smooth scrolling multiple pages
                        if (Math.abs(readerHandler.selectedIndex - oldIndex) > 1) {
                            pager.setCurrentItem(newIndex, false);
                        } else {
                            pager.setCurrentItem(newIndex);
                        }
                    }

                    lastClickTime -= 1500L; // let the next click through without throttling
                }
            }

            if (drawerLayout != null) {
                drawerLayout.closeDrawers();
            }
        } else if (v.getId() == R.id.drawer_menu_button && drawerLayout != null) {
            cancelAutoHide();
            setChromeVisible(false);
            drawerLayout.openDrawer(Gravity.RIGHT);
        }
    }

    /**
     * The share action is set up with the current shareData. onPageShown invalidates the menu when
     * that data changes, so this runs again with the new value.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        TCAShareActionProvider.setup(getActivity(), menu, shareData, createShareListener());
    }

    @Override
    public int getBackgroundColorResId() {
        return R.color.table_drawer_background;
    }

    /**
     * Hides the chrome and the menu button at once, with no delay.
     */
    @Override
    public void onContentScrolled() {
        if (shareInProgress) {
            return;
        }

        setChromeVisible(false);
        setMenuButtonVisible(false);
    }

    /**
     * Acts as a toggle. If the activity is in fullscreen mode, the chrome and the menu button are
     * shown; otherwise they are hidden. In both cases the auto-hide timer restarts.
     */
    @Override
    public void onContentTapped() {
        boolean visible = !isFullscreen();
        setChromeVisible(visible);
        setMenuButtonVisible(visible);
        scheduleAutoHide();
    }
}
