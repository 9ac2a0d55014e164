// Stand-in for android.databinding.DataBinderMapperImpl, the merged mapper the data binding build
// generates for the app (Android data binding 3.x, not served by Maven Central). DataBindingUtil
// loads it by name; it merges the app's own mapper and its dependencies.
package android.databinding;

public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.lanmetra.thechurchapp.DataBinderMapperImpl());
    }
}
