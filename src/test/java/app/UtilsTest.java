/*
 * Tests small static helpers under Robolectric. It covers array searches that treat a null array
 * as empty, and immutable list and set builders. It also covers SHA-1 hashing of a package's
 * single signing certificate, process-name and main-thread checks, and a seconds conversion. A
 * version threshold is pinned at its exact boundary. The signature test installs fake packages
 * through the shadow package manager before hashing.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import app.util.ArrayUtils;
import app.util.CollectionUtils;
import app.util.ProcessNameUtils;
import app.util.SignatureHasher;
import app.util.ThreadUtils;
import app.util.UnitConverter;
import app.util.VersionCheck;

import java.security.MessageDigest;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void arraysAreSearchedAndNullArraysAreEmpty() {
        assertTrue(ArrayUtils.containsInt(new int[] {3, 5}, 5));
        assertFalse(ArrayUtils.containsInt(new int[] {3, 5}, 4));
        assertFalse(ArrayUtils.containsInt(null, 4));
        // A null target matches a null element, so the search has to handle null entries.
        assertTrue(ArrayUtils.containsObject(new String[] {"a", null}, null));
        assertFalse(ArrayUtils.containsObject(new String[] {"a"}, "b"));
        assertFalse(ArrayUtils.containsObject(null, "a"));
    }

    @Test
    public void immutableCollections() {
        assertTrue(CollectionUtils.immutableList().isEmpty());
        assertEquals(List.of("x"), CollectionUtils.immutableSingletonList("x"));
        String[] elements = {"a", "b"};
        List<String> list = CollectionUtils.immutableList(elements);
        // The change to the source array shows through the list, so immutableList wraps the array
        // rather than copying it. Only the list's own mutators are blocked.
        elements[1] = "c";
        assertEquals(List.of("a", "c"), list);
        assertThrows(UnsupportedOperationException.class, () -> list.add("d"));

        // The duplicate a collapses into one element.
        Set<String> set = CollectionUtils.immutableSetOf("a", "b", "a");
        assertEquals(Set.of("a", "b"), set);
        assertThrows(UnsupportedOperationException.class, () -> set.add("d"));
    }

    @Test
    public void sha1OfASingleSignatureOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] signature = {1, 2, 3, 4};
        installPackage(context, "one.signature", new Signature(signature));
        installPackage(context, "two.signatures", new Signature(signature), new Signature(new byte[] {5}));
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(signature),
                SignatureHasher.getSha1Signature(context, "one.signature"));
        // A package signed with two certificates gives null rather than a hash of either one.
        assertNull(SignatureHasher.getSha1Signature(context, "two.signatures"));
        // An unknown algorithm name gives null instead of throwing.
        assertNull(SignatureHasher.getMessageDigest("NO-SUCH-DIGEST"));
    }

    /**
     * Registers a package with the given signatures in Robolectric's package manager, so
     * SignatureHasher can find it by name.
     */
    private static void installPackage(Context context, String name, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = signatures;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void processNameAndMainThread() throws Exception {
        assertNotNull(ProcessNameUtils.getProcessName());
        assertTrue(ThreadUtils.isMainThread());
        // Starts as true, so a worker that never ran its body would fail the check. join also
        // makes the worker's write visible before it is read.
        AtomicBoolean onOtherThread = new AtomicBoolean(true);
        Thread thread = new Thread(() -> onOtherThread.set(ThreadUtils.isMainThread()));
        thread.start();
        thread.join();
        assertFalse(onOtherThread.get());
    }

    @Test
    public void unitsAndVersions() {
        // -1 comes back unchanged, where plain division by 1000 would give 0. 1999 and 999 show
        // the rest is truncated toward zero, to 1 and 0.
        assertEquals(-1, UnitConverter.toSeconds(-1));
        assertEquals(1, UnitConverter.toSeconds(1999));
        assertEquals(0, UnitConverter.toSeconds(999));
        // 3200000 itself passes and the value one below fails, which pins the boundary as
        // inclusive.
        assertTrue(VersionCheck.isAtLeastVersion(3200000));
        assertFalse(VersionCheck.isAtLeastVersion(3199999));
    }
}
