/*
 * Declares the views of the connection bar layout as public final fields and holds the
 * ConnectionBarData it shows. The subclass wires the clicks and fills the views from that data,
 * and callers hand it data through setConnectionBar.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.dataObjects.ConnectionBarData;

/**
 * Binding of layout connection_bar; its variable is a ConnectionBarData (BR.connectionBar).
 */
public abstract class ConnectionBarBinding extends ViewDataBinding {
    /**
     * Clicking this row toggles the expanded state; the four button fields below are the actions.
     */
    public final View connectionBarRow;
    public final TextView connectionBarText;
    public final ImageView connectionBarExpandIndicator;
    public final View connectionBarActions;
    public final View connectionBarStatusButton;
    public final View connectionBarDownloadsButton;
    public final View connectionBarGivingButton;
    public final View connectionBarWebsiteButton;

    /**
     * Read by the click listener and by executeBindings. In the shown subclass only
     * setConnectionBar assigns it, so getConnectionBar returns null until then.
     */
    protected ConnectionBarData mConnectionBar;

    /**
     * localFieldCount is the number of observed slots the subclass registers; the Impl passes 1,
     * for the data object.
     */
    protected ConnectionBarBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
            View connectionBarRow, TextView connectionBarText, ImageView connectionBarExpandIndicator,
            View connectionBarActions, View connectionBarStatusButton, View connectionBarDownloadsButton,
            View connectionBarGivingButton, View connectionBarWebsiteButton) {
        super(bindingComponent, root, localFieldCount);
        this.connectionBarRow = connectionBarRow;
        this.connectionBarText = connectionBarText;
        this.connectionBarExpandIndicator = connectionBarExpandIndicator;
        this.connectionBarActions = connectionBarActions;
        this.connectionBarStatusButton = connectionBarStatusButton;
        this.connectionBarDownloadsButton = connectionBarDownloadsButton;
        this.connectionBarGivingButton = connectionBarGivingButton;
        this.connectionBarWebsiteButton = connectionBarWebsiteButton;
    }

    /**
     * Implementations register the data for change notifications as well as storing it, so writing
     * the field directly would not rebind.
     */
    public abstract void setConnectionBar(ConnectionBarData connectionBar);

    public ConnectionBarData getConnectionBar() {
        return mConnectionBar;
    }
}
