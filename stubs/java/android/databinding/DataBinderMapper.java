// Stand-in for android.databinding.DataBinderMapper (Android data binding runtime, library 3.x),
// which Maven Central does not serve.
package android.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Maps a layout id and its inflated root(s) to the binding class of that layout.
 */
public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId);

    /**
     * Mappers of the libraries this one depends on; MergedDataBinderMapper adds them as well.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
