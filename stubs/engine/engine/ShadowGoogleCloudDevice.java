// Stand-in for the native engine (not in this project): receives GoogleCloudDevice's native callbacks.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Under Robolectric, these GoogleCloudDevice callbacks run this code instead: each records its
 * name and arguments in NativeCalls, which prints them.
 */
@Implements(className = "com.quavorio.GoogleCloudDevice")
public class ShadowGoogleCloudDevice {
    @Implementation
    protected void nativeCallbackOnReadFileFinished(String filename, String description, String remoteDescription,
            boolean remoteDiffersSoft, byte[] data, int errorCode, int operationId) {
        NativeCalls.record("nativeCallbackOnReadFileFinished", filename, description, remoteDescription,
                remoteDiffersSoft, data, errorCode, operationId);
    }

    @Implementation
    protected void nativeCallbackGetMetaData(String[] filenames, String[] descriptions, String[] remoteDescriptions,
            boolean[] remoteDiffersSoft, int errorCode, int operationId) {
        NativeCalls.record("nativeCallbackGetMetaData", filenames, descriptions, remoteDescriptions,
                remoteDiffersSoft, errorCode, operationId);
    }

    @Implementation
    protected void nativeHandleUploadError(String filename, String dirtyDescription, String remoteDescription,
            boolean remoteDiffersSoft, int errorCode, int sessionId) {
        NativeCalls.record("nativeHandleUploadError", filename, dirtyDescription, remoteDescription,
                remoteDiffersSoft, errorCode, sessionId);
    }
}
