/*
 * Stand-in for the host library's type, which cannot be had here: SDK_INIT hands it to the
 * classes in ly.img.internal.sdk_init.
 */
package ly.img.android.pesdk.backend.model.state.manager;

public interface SettingsHolderInterface {
}
