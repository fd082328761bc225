// Stand-in for the native engine (not in this project): receives MainActivity's native callback.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "com.quavorio.MainActivity")
public class ShadowMainActivity extends ShadowActivity {
    @Implementation
    protected void nativeCallbackOnFinishUserProfileSync(boolean success) {
        NativeCalls.record("nativeCallbackOnFinishUserProfileSync", success);
    }
}
