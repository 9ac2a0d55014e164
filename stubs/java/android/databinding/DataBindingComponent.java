// Stand-in for android.databinding.DataBindingComponent (Android data binding; generated per app in
// the real build), which Maven Central does not serve. The app's layouts use no instance binding
// adapters, so it has no getters.
package android.databinding;

public interface DataBindingComponent {
}
