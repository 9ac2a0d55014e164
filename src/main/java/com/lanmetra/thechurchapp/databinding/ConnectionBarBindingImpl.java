/*
 * Binds a ConnectionBarData to the connection bar. The constructor finds the eight views by id and
 * gives five of them one shared click listener. setConnectionBar stores and observes the data, and
 * a new object or its change notification marks the binding dirty, so the library later runs
 * executeBindings, which refills the views from the current data.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

/**
 * Shows the bar while the data is visible; the row toggles the expanded state when the data is
 * expandable, and the expanded part offers the status page, the downloads, giving and the website.
 */
public class ConnectionBarBindingImpl extends ConnectionBarBinding {
    /**
     * The indices here match the casts in the private constructor.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.connection_bar_row, 1);
        sViewsWithIds.put(R.id.connection_bar_text, 2);
        sViewsWithIds.put(R.id.connection_bar_expand_indicator, 3);
        sViewsWithIds.put(R.id.connection_bar_actions, 4);
        sViewsWithIds.put(R.id.connection_bar_status_button, 5);
        sViewsWithIds.put(R.id.connection_bar_downloads_button, 6);
        sViewsWithIds.put(R.id.connection_bar_giving_button, 7);
        sViewsWithIds.put(R.id.connection_bar_website_button, 8);
    }

    /**
     * Nonzero means a rebind is pending: -1 sets every bit and bit 1 marks a data change. Only
     * hasPendingBindings reads the value.
     */
    private long mDirtyFlags = -1L;

    public ConnectionBarBindingImpl(DataBindingComponent bindingComponent, View root) {
        // 9 slots leave room for the indices 1 to 8 put in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, null, sViewsWithIds));
    }

    private ConnectionBarBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1, (View) bindings[1], (TextView) bindings[2], (ImageView) bindings[3],
                (View) bindings[4], (View) bindings[5], (View) bindings[6], (View) bindings[7], (View) bindings[8]);
        setRootTag(root);

        // One listener serves all five clickable views and tells them apart by identity. With no
        // data set a click does nothing, and a click on the row is ignored while the data is not
        // expandable.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConnectionBarData data = mConnectionBar;
                if (data == null) {
                    return;
                }
                if (v == connectionBarRow) {
                    if (data.getExpandable()) {
                        data.toggleExpandedState();
                    }
                } else if (v == connectionBarStatusButton) {
                    data.dispatchStatusPage();
                } else if (v == connectionBarDownloadsButton) {
                    data.dispatchMediaDownloads();
                } else if (v == connectionBarGivingButton) {
                    data.dispatchGiving();
                } else if (v == connectionBarWebsiteButton) {
                    data.dispatchWebsite();
                }
            }
        };
        connectionBarRow.setOnClickListener(listener);
        connectionBarStatusButton.setOnClickListener(listener);
        connectionBarDownloadsButton.setOnClickListener(listener);
        connectionBarGivingButton.setOnClickListener(listener);
        connectionBarWebsiteButton.setOnClickListener(listener);
        // Marks everything dirty so the views get their first bind even before any data is set,
        // which hides the root.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = -1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (variableId == BR.connectionBar) {
            setConnectionBar((ConnectionBarData) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setConnectionBar(ConnectionBarData connectionBar) {
        // Observes the new object in slot 0, replacing any earlier one, so its notifyChange calls
        // reach onFieldChange.
        updateRegistration(0, connectionBar);
        mConnectionBar = connectionBar;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.connectionBar);
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // ConnectionBarData reports every change as a whole (notifyChange).
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        // Returning true tells the library the change matters, so it schedules a rebind.
        return true;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
        ConnectionBarData data = mConnectionBar;
        // Each state needs the one before it. With visible, expandable and expanded all true, the
        // actions show and the indicator turns 180 degrees; a null or hidden data object makes all
        // three false.
        boolean visible = data != null && data.getVisible();
        boolean expandable = visible && data.getExpandable();
        boolean expanded = expandable && data.getExpanded();

        getRoot().setVisibility(visible ? View.VISIBLE : View.GONE);
        connectionBarText.setText(data != null ? data.getText() : null);
        connectionBarExpandIndicator.setVisibility(expandable ? View.VISIBLE : View.GONE);
        connectionBarExpandIndicator.setRotation(expanded ? 180f : 0f);
        connectionBarActions.setVisibility(expanded ? View.VISIBLE : View.GONE);
        // The giving and website buttons are updated only while expanded, and each shows only when
        // its URL is non-null.
        if (expanded) {
            connectionBarGivingButton.setVisibility(data.getGivingUrl() != null ? View.VISIBLE : View.GONE);
            connectionBarWebsiteButton.setVisibility(data.getWebsiteUrl() != null ? View.VISIBLE : View.GONE);
        }
    }
}
