package android.databinding;

/**
 * The component that the data binding compiler generates for the app. The app declares no
 * binding adapters needing an instance, so it has no methods.
 */
public interface DataBindingComponent {
}
