package com.lanmetra.thechurchapp.handlers.common;

import android.annotation.SuppressLint;
import android.databinding.DataBindingUtil;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.ErrorFragment;
import com.lanmetra.thechurchapp.api.MessageReceiver;
import com.lanmetra.thechurchapp.dataObjects.ColorPalette;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.databinding.ConnectionBarBinding;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.ViewUtil;
import com.lanmetra.util.cast.CastUtil;

/**
 * The screen of a NavigationHandler. The view is the container layout (getLayoutResId) with the
 * content layout (getLayoutId) inside it, a loading indicator over the content and, in an error
 * state, an error view in its place. The handler's data is bound in onDataRefreshed, which runs
 * when the handler finishes parsing and when the view starts while the handler has data.
 */
public class HandlerFragment extends Fragment {
    private static final float BAR_ELEVATION_DP = 4f;

    protected NavigationHandler navigationHandler;
    protected ViewGroup containerView;
    protected View contentView;
    protected View errorView;
    protected boolean showCastButton = true;

    private BaseHandler.ErrorState pendingErrorState = null;
    private boolean refreshOnStart = false;
    private String message = null;

    public HandlerFragment() {
    }

    @SuppressLint("ValidFragment")
    public HandlerFragment(NavigationHandler navigationHandler) {
        this.navigationHandler = navigationHandler;
    }

    /**
     * The content layout; 0 means the container layout is the content.
     */
    public int getLayoutId() {
        return 0;
    }

    /**
     * The container layout that holds the content, the loading indicator and the error view.
     */
    public int getLayoutResId() {
        return R.layout.handler_fragment;
    }

    /**
     * How the content sits in the container.
     */
    protected ViewGroup.LayoutParams createLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public int getBackgroundColorResId() {
        return android.R.color.white;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        containerView = (ViewGroup) inflater.inflate(getLayoutResId(), container, false);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            contentView = inflater.inflate(layoutId, containerView, false);
            // Behind the loading indicator and the error view.
            containerView.addView(contentView, 0, createLayoutParams());
        } else {
            contentView = containerView;
        }
        // The current app's connection bar, over the bottom of the screen's content (a fragment
        // inside another, such as a sub-tab, shows the bar of its host).
        if (getParentFragment() == null) {
            ConnectionBarBinding connectionBar = DataBindingUtil.inflate(inflater, R.layout.connection_bar, containerView, true);
            connectionBar.setConnectionBar(ApplicationInstance.getCurrentInstance().connectionBar);
        }
        errorView = null;
        if (getBackgroundColorResId() != 0) {
            setContainerBackground(getBackgroundColorResId());
        }

        if (pendingErrorState != null) {
            BaseHandler.ErrorState errorState = pendingErrorState;
            pendingErrorState = null;
            showErrorState(errorState);
        } else if (isRefreshing()) {
            showLoading();
        }

        applyTheme(ApplicationInstance.getCurrentInstance() != null ? ApplicationInstance.getCurrentInstance().displayOptions : null);

        refreshOnStart = true;
        return containerView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The data that arrived before the view existed is shown now.
        if (refreshOnStart) {
            refreshOnStart = false;
            if (navigationHandler != null && navigationHandler.hasData()) {
                onDataRefreshed();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getUserVisibleHint()) {
            applyBarElevation();
            if (canAutoLoad()) {
                navigationHandler.loadData();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        containerView = null;
        contentView = null;
        errorView = null;
    }

    /**
     * Binds the handler's data; the default just shows the content.
     */
    public void onDataRefreshed() {
        showContent();
    }

    /**
     * Whether the screen should load its handler when it appears: when nothing is loaded yet or
     * the last load failed.
     */
    protected boolean canAutoLoad() {
        return navigationHandler != null
                && (navigationHandler.dataState == BaseHandler.DataState.NOT_LOADED || navigationHandler.dataState == BaseHandler.DataState.DOWNLOAD_FAILED);
    }

    public boolean isRefreshing() {
        return navigationHandler != null && navigationHandler.dataState == BaseHandler.DataState.DOWNLOADING;
    }

    /**
     * The page was selected (true) or left (false) in a pager.
     */
    public void onPageActiveChanged(boolean active) {
        if (active) {
            applyBarElevation();
            if (message != null) {
                showMessage(message);
            }
        }
    }

    /**
     * Screens with a bar of their own under the action bar, or none, return false, and the
     * action bar casts no shadow over them.
     */
    protected boolean showsActionBarShadow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private void applyBarElevation() {
        FragmentActivity activity = getActivity();
        ActionBar actionBar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setElevation(showsActionBarShadow() ? BAR_ELEVATION_DP * getResources().getDisplayMetrics().density : 0);
        }
    }

    /**
     * Colours the screen's own app bar, if its layout has one, with the top bar colour of the
     * given app options.
     */
    protected void applyTheme(DisplayOptions displayOptions) {
        ColorPalette palette = displayOptions != null ? displayOptions.getPalette(DisplayOptions.KEY_TOP_BAR) : null;
        View appBar = containerView != null ? containerView.findViewById(R.id.app_bar) : null;
        if (palette != null && appBar != null) {
            appBar.setBackgroundColor(palette.getPrimaryColor());
        }
    }

    /**
     * The requested screen orientation while this screen is shown (an ActivityInfo value).
     */
    public int getScreenOrientation() {
        return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * True when the screen used the back key itself.
     */
    public boolean consumeBackPress() {
        return false;
    }

    public boolean handleBackPressed() {
        return consumeBackPress();
    }

    /**
     * Lets the screen adjust the transaction that adds it over another.
     */
    public void prepareTransaction(FragmentTransaction transaction) {
    }

    public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (showCastButton && getActivity() != null) {
            CastUtil.setupMediaRouteMenu(menu, getActivity());
        }
    }

    public void invalidateMenu() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /*************************************/
    /************** STATES ***************/
    /*************************************/

    public void showLoading() {
        removeErrorView();
        ViewUtil.setVisible(findLoadingView(), true);
        if (contentView != null && contentView != containerView) {
            contentView.setVisibility(View.INVISIBLE);
        }
    }

    public void showContent() {
        removeErrorView();
        ViewUtil.setVisible(findLoadingView(), false);
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the error state of the failed load.
     */
    public void showGeneralError() {
        showState(BaseHandler.ErrorState.GENERAL);
    }

    /**
     * Shows the state now, or once the view is created.
     */
    public void showState(BaseHandler.ErrorState errorState) {
        if (containerView == null) {
            pendingErrorState = errorState;
            return;
        }

        showErrorState(errorState);
    }

    /**
     * Puts the error layout of the state in place of the content; true when one was shown (it is
     * then errorView).
     */
    protected boolean showErrorState(BaseHandler.ErrorState errorState) {
        int layoutId = getErrorLayoutId(errorState);
        if (containerView == null || layoutId == 0) {
            return false;
        }

        removeErrorView();
        ViewUtil.setVisible(findLoadingView(), false);
        if (contentView != null && contentView != containerView) {
            contentView.setVisibility(View.INVISIBLE);
        }

        errorView = LayoutInflater.from(getActivity()).inflate(layoutId, containerView, false);
        containerView.addView(errorView, createLayoutParams());

        if (layoutId == R.layout.error) {
            ErrorFragment.showErrorView(errorView, R.drawable.graphic_lightning, R.string.error_default_title, getErrorTextId(errorState));
        }
        return true;
    }

    protected int getErrorLayoutId(BaseHandler.ErrorState errorState) {
        return R.layout.error;
    }

    private int getErrorTextId(BaseHandler.ErrorState errorState) {
        switch (errorState) {
            case NETWORK:
                return R.string.handler_error_network;
            case EMPTY:
                return R.string.handler_error_empty;
            default:
                return R.string.error_default_text;
        }
    }

    private void removeErrorView() {
        if (errorView != null && containerView != null) {
            containerView.removeView(errorView);
        }
        errorView = null;
    }

    private View findLoadingView() {
        return containerView != null ? containerView.findViewById(R.id.handler_loading) : null;
    }

    /**
     * Shows text as the title of the screen while the screen is the visible one.
     */
    public void showMessage(String text) {
        if (text == null) {
            return;
        }

        message = text;
        if (getUserVisibleHint() && getActivity() instanceof MessageReceiver) {
            ((MessageReceiver) getActivity()).setActionBarTitle(text);
        }
    }

    public View findContentView(int id) {
        return contentView != null ? contentView.findViewById(id) : null;
    }

    public void setContainerColor(int color) {
        if (containerView != null) {
            containerView.setBackgroundColor(color);
        }
    }

    public void setContainerBackground(int colorResId) {
        if (containerView != null) {
            containerView.setBackgroundResource(colorResId);
        }
    }
}
