package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureHasher {

    /**
     * Gets the SHA1 digest of the signature of the given package.
     *
     * @param context The context used to look up the package.
     * @param packageName The package name to get the SHA1 signature for.
     * @return The SHA1 digest in byte format, or null.
     * @throws PackageManager.NameNotFoundException Thrown if the passed in package is not found.
     */
    @Deprecated
    public static byte[] getSha1Signature(Context context, String packageName)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        // Only a package with exactly one signature gets a digest. A null or multi-entry signature
        // array falls through to the final null return.
        if (info.signatures == null || info.signatures.length != 1) {
            // Only packages with a single signature are supported.
        } else {
            // The digest covers the raw bytes of signatures[0]. If no SHA1 digest can be obtained,
            // the method returns null instead of throwing.
            MessageDigest digest = getMessageDigest("SHA1");
            if (digest != null) {
                return digest.digest(info.signatures[0].toByteArray());
            }
        }

        return null;
    }


    /**
     * Retrieves a MessageDigest for the given algorithm, trying up to two times.
     *
     * @param digest the desired digest algorithm
     * @return the MessageDigest item, or null if the algorithm cannot be found
     */
    public static MessageDigest getMessageDigest(String digest) {
        // The algorithm is requested at most twice. If both attempts throw
        // NoSuchAlgorithmException, null is returned to the caller.
        for (int i = 0; i < 2; i++) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(digest);
                if (messageDigest != null) {
                    return messageDigest;
                }
            } catch (NoSuchAlgorithmException e) {
                // try again
            }
        }
        return null;
    }


}
