package android.databinding;

/**
 * The component that data binding generates for an app's binding adapters. This app declares
 * none, so it has no methods.
 */
public interface DataBindingComponent {
}
