/*
 * Finds the four header views by id under the root and keeps a dirty flag that setHeader and
 * changes to the header's first item both raise. Each raise requests a rebind; executeBindings
 * clears the flag and hands mHeader and the views to IconHeaderBindingAdapter.bind, so every
 * redraw goes through that one call. The flag is only read or written under this object's lock.
 */
package com.lanmetra.thechurchapp.databinding;

import android.databinding.DataBindingComponent;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.thechurchapp.BR;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.thechurchapp.ecclesiahollywood.R;

/**
 * Rebinds when the header is set and when its first item reports a change (Header merges loaded
 * content into that item).
 */
public class AppMenuIconHeaderBindingImpl extends AppMenuIconHeaderBinding {
    /**
     * Maps each view id to slots 1 to 4 of the five-entry array that mapBindings returns; the
     * private constructor casts exactly those slots to the view fields.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.header_image, 1);
        sViewsWithIds.put(R.id.header_title, 2);
        sViewsWithIds.put(R.id.header_subtitle, 3);
        sViewsWithIds.put(R.id.settings_button, 4);
    }

    /**
     * All bits set, so the first executeBindings always does a full bind; 0 means nothing is
     * pending.
     */
    private long mDirtyFlags = -1L;

    public AppMenuIconHeaderBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, null, sViewsWithIds));
    }

    private AppMenuIconHeaderBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local field: observable slot 0, used for the header's first item.
        super(bindingComponent, root, 1, (ImageView) bindings[1], (TextView) bindings[2], (TextView) bindings[3], (ImageButton) bindings[4]);
        setRootTag(root);
        // Marks everything dirty and schedules the first bind.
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
        if (variableId == BR.header) {
            setHeader((Header) variable);
            return true;
        }
        // Any other variable id is refused, so the caller knows this layout does not use it.
        return false;
    }

    @Override
    public void setHeader(Header header) {
        // Slot 0 now watches the new header's first item and stops watching the old one; with no
        // header, nothing is watched.
        updateRegistration(0, header != null ? header.getItem(0) : null);
        mHeader = header;
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.header);
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change of the watched item sets the same bit, and returning true makes
        // ViewDataBinding request a rebind.
        synchronized (this) {
            mDirtyFlags |= 1;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        // Cleared before binding, so a change that arrives during the bind sets the bit again and
        // is not lost.
        synchronized (this) {
            mDirtyFlags = 0;
        }
        IconHeaderBindingAdapter.bind(mHeader, headerImage, headerTitle, headerSubtitle, settingsButton);
    }
}
