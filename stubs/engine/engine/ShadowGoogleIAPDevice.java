// Stand-in for the native engine (not in this project): receives GoogleIAPDevice's native callbacks.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.quavorio.GoogleIAPDevice")
public class ShadowGoogleIAPDevice {
    @Implementation
    protected void nativeCallbackPurchaseComplete(int productId, int result) {
        NativeCalls.record("nativeCallbackPurchaseComplete", productId, result);
    }

    @Implementation
    protected void nativeCallbackRestoreComplete(int result) {
        NativeCalls.record("nativeCallbackRestoreComplete", result);
    }
}
