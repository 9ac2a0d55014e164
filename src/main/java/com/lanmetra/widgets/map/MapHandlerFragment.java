package com.lanmetra.widgets.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.lanmetra.thechurchapp.handlers.common.HandlerFragment;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;

/**
 * A handler screen whose view comes from a map controller instead of the content layout.
 * Subclasses make the controller in initMapController and return createContentView from
 * onCreateView.
 */
public abstract class MapHandlerFragment extends HandlerFragment {
    protected BaseMapController mapController;

    private boolean refreshOnStart = false;

    public MapHandlerFragment() {
    }

    @SuppressLint("ValidFragment")
    public MapHandlerFragment(NavigationHandler navigationHandler) {
        super(navigationHandler);
    }

    /**
     * Makes mapController, or hands the kept one the new context.
     */
    protected abstract void initMapController();

    /**
     * The controller's view, which is both the container and the content of this screen.
     */
    public View createContentView(Bundle savedInstanceState) {
        initMapController();
        View view = mapController.createView();
        containerView = (ViewGroup) view;
        contentView = view;
        refreshOnStart = true;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // HandlerFragment.onCreateView does not run for this view, so data that came before the
        // view is shown here.
        if (refreshOnStart) {
            refreshOnStart = false;
            if (navigationHandler != null && navigationHandler.hasData()) {
                onDataRefreshed();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mapController != null) {
            mapController.destroy();
        }
    }
}
