/*
 * Exercises GoogleCloudDevice end to end under Robolectric. Each test starts or signs in the app
 * through SignInTestSupport, creates named sessions, writes saves locally, and runs update frames
 * until uploads, listings and reads finish. Results meant for the engine are recorded by
 * NativeCalls and read back by callback name. A second client built for the same account reads and
 * edits the remote folder the way another device would. NativeCalls and V0.a_2 are reset before
 * every test, and the tests cover conflicts between devices, persistence across restarts, the
 * upload countdown, metered networks, duplicate remote titles, quota back-off, cancellation and
 * account changes.
 */
package com.quavorio;

import static com.quavorio.SignInTestSupport.answer;
import static com.quavorio.SignInTestSupport.signedIn;
import static com.quavorio.SignInTestSupport.start;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import engine.NativeCalls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudDeviceTest {
    private static final String EMAIL = "farmer@example.com";
    private static final String FOLDER = "application/vnd.google-apps.folder";
    /**
     * Argument layouts as these tests read them. A read callback gives file, local description,
     * remote description, conflict flag, data and result code. A listing gives titles,
     * descriptions, remote descriptions, conflict flags, result code and operation id. An upload
     * error gives file, description, remote description, flag, result code and session.
     */
    private static final String READ = "nativeCallbackOnReadFileFinished";
    private static final String META = "nativeCallbackGetMetaData";
    private static final String ERROR = "nativeHandleUploadError";
    /**
     * Results and upload states are compared as ordinals, because the callbacks and getUploadState
     * hand them over as ints.
     */
    private static final int NONE = GoogleCloudDevice.ResultCode.None.ordinal();
    private static final int FAILED = GoogleCloudDevice.ResultCode.Failed.ordinal();
    private static final int CONFLICT = GoogleCloudDevice.ResultCode.Conflict.ordinal();
    private static final int QUOTA = GoogleCloudDevice.ResultCode.Quota.ordinal();
    private static final int UPLOADED = GoogleCloudDevice.UploadState.Uploaded.ordinal();
    private static final int NOT_UPLOADED = GoogleCloudDevice.UploadState.NotUploaded.ordinal();
    private static final int UPLOADING = GoogleCloudDevice.UploadState.Uploading.ordinal();

    @Before
    public void clear() {
        // Tests compare callback counts against absolute numbers such as 1 and 2, so recorded
        // calls must not carry over from an earlier test.
        NativeCalls.clear();
        V0.a_2.reset();
    }

    /** The cloud device on any network, after a frame that takes in the sign-in. */
    private static GoogleCloudDevice cloud(MainActivity activity) {
        GoogleCloudDevice cloud = (GoogleCloudDevice) activity.getFlavorManager().getCloudDevice();
        // Robolectric's active network is metered cellular, and the metered test shows that this
        // holds uploads back unless metered connections are allowed.
        cloud.allowMeteredConnection(true);
        cloud.update(0f);
        return cloud;
    }

    /** One-second frames (none for null) until the condition holds; fails after 5 s. */
    private static void pump(GoogleCloudDevice cloud, BooleanSupplier until) {
        long end = System.currentTimeMillis() + 5000;
        // The condition is checked before each frame, so one that already holds costs no frame.
        while (!until.getAsBoolean()) {
            assertTrue("condition not met within 5 s", System.currentTimeMillis() < end);
            if (cloud != null) {
                cloud.update(1000f);
            }
            // Draining the main looper runs work posted back from background requests. The 3 ms
            // pause gives those requests time to progress between passes.
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(3_000_000);
        }
    }

    private static void frames(GoogleCloudDevice cloud, int count) {
        // The counter is tested and then decremented on each pass, so exactly count frames run.
        // For 5, passes see 5, 4, 3, 2 and 1 and each runs a frame; then 0 stops the loop.
        int[] left = {count};
        pump(cloud, () -> left[0]-- == 0);
    }

    private static BooleanSupplier uploaded(GoogleCloudDevice cloud, String file, int session) {
        return () -> cloud.getUploadState(file, session) == UPLOADED;
    }

    private static int count(String callback) {
        return NativeCalls.named(callback).size();
    }

    private static List<Object> last(String callback) {
        List<NativeCalls.Call> calls = NativeCalls.named(callback);
        return Arrays.asList(calls.get(calls.size() - 1).args);
    }

    /** Runs frames until the request's callback arrives; returns its arguments. */
    private static List<Object> await(GoogleCloudDevice cloud, String callback, Runnable request) {
        // The count is taken before the request, so an earlier call under the same name cannot end
        // the wait. Once a new call arrives, the newest call's arguments are returned.
        int before = count(callback);
        request.run();
        pump(cloud, () -> count(callback) > before);
        return last(callback);
    }

    private static List<Object> read(GoogleCloudDevice cloud, String file, int session) {
        return await(cloud, READ, () -> cloud.readFile(file, session, 1));
    }

    private static List<Object> list(GoogleCloudDevice cloud, int session) {
        // The second argument is the operation id that getProgress, cancelOperation and the
        // listing callback's last argument refer to.
        return await(cloud, META, () -> cloud.getMetaData(session, 2));
    }

    private static int write(GoogleCloudDevice cloud, String file, String description, String data, int session) {
        // data.length() is passed as the byte count, which matches only because the test strings
        // are ASCII, one UTF-8 byte per character.
        return cloud.writeFile(file, description, data.getBytes(UTF_8), data.length(), session);
    }

    private static String text(Object data) {
        return new String((byte[]) data, UTF_8);
    }

    /** readLocalFile as "description:data", or "error N". */
    private static String local(GoogleCloudDevice cloud, String file, int session) {
        // The single-element arrays are out-parameters that readLocalFile fills. error starts at
        // -1, so a call that never sets it shows up as error -1.
        byte[][] data = new byte[1][];
        int[] error = {-1};
        String description = cloud.readLocalFile(file, session, data, error);
        return error[0] == NONE ? description + ":" + text(data[0]) : "error " + error[0];
    }

    /** Another device: its own Drive service on the account's drive. */
    private static V0.a_2 drive(String email) {
        // The credential is limited to the app-data scope and bound to the given account. Clients
        // for different emails therefore see separate files, which the account-change test relies
        // on.
        I0.a_2 credential = I0.a_2.d(RuntimeEnvironment.getApplication(),
                List.of("https://www.googleapis.com/auth/drive.appdata"));
        credential.c(new Account(email, "com.google"));
        return new V0.a_2.b_2(F0.a_2.a(), new S0.a_2(), credential).i("other").h();
    }

    private static List<W0.b_2> files(String email, String query) throws IOException {
        // Lists the account's app-data files matching the query. folder and save assert a single
        // match, so a duplicate folder or title fails the test.
        return drive(email).n().e().N("appDataFolder").M(query).r().u();
    }

    private static String folder(String email) throws IOException {
        // The folder's id is what later queries use as the parent, with 'id' in parents.
        List<W0.b_2> folders = files(email, "mimeType='" + FOLDER + "' and title='farm'");
        assertEquals(1, folders.size());
        return folders.get(0).y();
    }

    /** The only file with this title in the folder "farm". */
    private static W0.b_2 save(String email, String title) throws IOException {
        List<W0.b_2> found = files(email, "title='" + title + "' and '" + folder(email) + "' in parents");
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** That file as "description:data". */
    private static String saved(String email, String title) throws IOException {
        W0.b_2 file = save(email, title);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The file is downloaded by id and prefixed with its description, in the same
        // description:data form that local produces.
        drive(email).n().b(file.y()).t(out);
        return file.u() + ":" + out.toString(UTF_8);
    }

    private static W0.b_2 meta(String parent, String title, String description) {
        // Builds metadata with one parent, a title and a description, for the other client's
        // creates and updates.
        return new W0.b_2().D(List.of(new W0.d_2().v(parent))).E(title).B(description);
    }

    /** Holding the drive stand-in's lock keeps requests to it running. */
    private static Object driveLock() throws ReflectiveOperationException {
        // LOCK is a private static field, hence setAccessible and get(null).
        Field lock = V0.a_2.class.getDeclaredField("LOCK");
        lock.setAccessible(true);
        return lock.get(null);
    }

    private static N0.c_2 media(String data) {
        // Wraps a string's UTF-8 bytes as content for the other client's uploads.
        return new N0.c_2("application/octet-stream", data.getBytes(UTF_8));
    }

    @Test
    public void twoAppsShareASaveAndTheStaleOneIsToldOfTheConflict() {
        GoogleCloudDevice first = cloud(signedIn(EMAIL));
        GoogleCloudDevice second = cloud(start().get());
        // Sessions made before any write: one app shares a session name's local files, not records.
        int one = first.createSession("farm");
        int two = second.createSession("farm");

        // The first app uploads day 1. The second app then sees it in a listing and downloads it.
        assertEquals(NONE, write(first, "slot", "day 1", "first", one));
        pump(first, uploaded(first, "slot", one));

        List<Object> listed = list(second, two);
        assertArrayEquals(new String[] {"slot"}, (String[]) listed.get(0));
        assertArrayEquals(new String[] {"day 1"}, (String[]) listed.get(1));
        // The second has no local record, so this is the download.
        List<Object> read = read(second, "slot", two);
        assertEquals(Arrays.asList("slot", "day 1", null, false), read.subList(0, 4));
        assertEquals("first", text(read.get(4)));

        write(second, "slot", "day 2", "second", two);
        pump(second, uploaded(second, "slot", two));

        // The first app's record still reflects day 1, so its day 3 upload meets the remote day 2.
        // The error callback names both descriptions, CONFLICT and the first app's session.
        write(first, "slot", "day 3", "third", one);
        pump(first, () -> count(ERROR) == 1);
        assertEquals(Arrays.asList("slot", "day 3", "day 2", false, CONFLICT, one), last(ERROR));
        int[] error = {-1};
        // Resolving with the remote returns the remote description. The next read then gives the
        // remote data with no conflict flag.
        assertEquals("day 2", first.resolveFileWithRemote("slot", one, error));
        assertEquals(NONE, error[0]);
        read = read(first, "slot", one);
        assertEquals(Arrays.asList("slot", "day 2", null, false), read.subList(0, 4));
        assertEquals("second", text(read.get(4)));
    }

    @Test
    public void sessionsKeepSavesAcrossStartsAndUnknownOnesFail() {
        ActivityController<MainActivity> app = start();
        GoogleCloudDevice cloud = cloud(app.get());
        int gone = cloud.createSession("old");
        int farm = cloud.createSession("farm");
        assertEquals(NONE, write(cloud, "a", "spring", "1", farm));
        assertEquals(NONE, write(cloud, "b", "summer", "22", farm));
        // A session deletes only once. Afterwards it rejects writes and local reads with FAILED,
        // and in a live session a file that was never written fails too.
        assertTrue(cloud.deleteSession(gone));
        assertFalse(cloud.deleteSession(gone));
        assertEquals(FAILED, write(cloud, "a", "x", "3", gone));
        assertEquals("error " + FAILED, local(cloud, "a", gone));
        assertEquals("error " + FAILED, local(cloud, "c", farm));
        // Destroying this activity and starting a fresh one checks that local saves survive: a new
        // farm session finds file b.
        app.pause().stop().destroy();

        GoogleCloudDevice next = cloud(start().get());
        int again = next.createSession("farm");
        assertEquals("summer:22", local(next, "b", again));
        // Without the cloud the listing comes from the local records.
        List<Object> listed = list(next, again);
        assertArrayEquals(new String[] {"a", "b"}, (String[]) listed.get(0));
        assertArrayEquals(new String[] {"spring", "summer"}, (String[]) listed.get(1));
        // Index 4 is the listing's result code, and the local fallback still reports NONE.
        assertEquals(NONE, listed.get(4));
    }

    @Test
    public void savesUploadAfterACountdownIntoOneFolderThenUpdateById() throws IOException {
        GoogleCloudDevice cloud = cloud(signedIn(EMAIL));
        int farm = cloud.createSession("farm");
        write(cloud, "a", "spring", "1", farm);
        write(cloud, "b", "summer", "2", farm);
        // Two half-second frames show a one-second countdown: after 500 ms the save is still not
        // uploaded, and after 1000 ms it is uploading.
        cloud.update(500f);
        assertEquals(NOT_UPLOADED, cloud.getUploadState("a", farm));
        cloud.update(500f);
        assertEquals(GoogleCloudDevice.UploadState.Uploading.ordinal(), cloud.getUploadState("a", farm));
        BooleanSupplier b = uploaded(cloud, "b", farm);
        pump(cloud, () -> uploaded(cloud, "a", farm).getAsBoolean() && b.getAsBoolean());
        // The two uploads ran side by side and found or created a single folder.
        String id = save(EMAIL, "a").y();
        assertEquals("spring:1", saved(EMAIL, "a"));

        write(cloud, "a", "autumn", "3", farm);
        pump(cloud, uploaded(cloud, "a", farm));
        // A rewrite updates the same remote file, so the id stays the same and the content becomes
        // autumn:3.
        assertEquals(id, save(EMAIL, "a").y());
        assertEquals("autumn:3", saved(EMAIL, "a"));
    }

    @Test
    public void uploadsWaitForAnUnmeteredNetworkWhenMeteredIsNotAllowed() {
        MainActivity activity = signedIn(EMAIL);
        // Taken without cloud(), so metered connections stay disallowed.
        GoogleCloudDevice cloud = (GoogleCloudDevice) activity.getFlavorManager().getCloudDevice();
        int farm = cloud.createSession("farm");
        write(cloud, "a", "spring", "1", farm);
        // Robolectric's active network is metered cellular.
        frames(cloud, 5);
        assertEquals(NOT_UPLOADED, cloud.getUploadState("a", farm));

        // Marking the active network as not metered lets the pending upload start without another
        // write.
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities unmetered = ShadowNetworkCapabilities.newInstance();
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), unmetered);
        pump(cloud, uploaded(cloud, "a", farm));
    }

    @Test
    public void listingKeepsOneFilePerTitleAndReadsWithoutDataFail() throws IOException {
        V0.a_2 other = drive(EMAIL);
        // Set up remotely before the device signs in: two files titled a, two titled b, and one
        // file created with metadata only.
        String folder = other.n().c(meta("appDataFolder", "farm", null).C(FOLDER)).r().y();
        other.n().d(meta(folder, "a", null), media("1")).r();
        String describedA = other.n().d(meta(folder, "a", "spring"), media("22")).r().y();
        String smallerB = other.n().d(meta(folder, "b", null), media("3")).r().y();
        other.n().d(meta(folder, "b", null), media("4")).r();
        String empty = other.n().c(meta(folder, "empty", null)).r().y();
        GoogleCloudDevice cloud = cloud(signedIn(EMAIL));
        int farm = cloud.createSession("farm");

        List<Object> listed = list(cloud, farm);
        // One file per title is kept. Missing descriptions are listed as empty strings.
        assertArrayEquals(new String[] {"a", "b", "empty"}, (String[]) listed.get(0));
        assertArrayEquals(new String[] {"spring", "", ""}, (String[]) listed.get(1));
        assertEquals(NONE, listed.get(4));
        // Only describedA, smallerB and empty remain in the folder, so the other a and b are no
        // longer there after the listing.
        List<String> left = files(EMAIL, "'" + folder + "' in parents").stream().map(W0.b_2::y).collect(Collectors.toList());
        assertEquals(Arrays.asList(describedA, smallerB, empty), left);

        // Reading a returns the kept file's data, 22.
        assertEquals("22", text(read(cloud, "a", farm).get(4)));
        // A remote file without size or revision, and a file neither listed nor written.
        assertEquals(FAILED, read(cloud, "empty", farm).get(5));
        assertEquals(FAILED, read(cloud, "missing", farm).get(5));
    }

    @Test
    public void conflictsFromAListingOrATakenTitleAndResolvingWithLocal() throws IOException {
        GoogleCloudDevice cloud = cloud(signedIn(EMAIL));
        int farm = cloud.createSession("farm");
        write(cloud, "a", "mine", "1", farm);
        pump(cloud, uploaded(cloud, "a", farm));
        V0.a_2 other = drive(EMAIL);
        // The other client replaces a's description and data, so the local record now lags the
        // remote one.
        other.n().f(save(EMAIL, "a").y(), new W0.b_2().B("theirs"), media("2")).r();

        List<Object> listed = list(cloud, farm);
        // The listing flags a as conflicting and reports the remote description. Reading still
        // returns the local data, with both descriptions and the flag set.
        assertArrayEquals(new String[] {"theirs"}, (String[]) listed.get(2));
        assertArrayEquals(new boolean[] {true}, (boolean[]) listed.get(3));
        List<Object> read = read(cloud, "a", farm);
        assertEquals(Arrays.asList("a", "mine", "theirs", true), read.subList(0, 4));
        assertEquals("1", text(read.get(4)));

        // Resolving with local succeeds once and fails when repeated. The resulting upload
        // restores mine:1 remotely.
        assertEquals(NONE, cloud.resolveFileWithLocal("a", farm));
        assertEquals(FAILED, cloud.resolveFileWithLocal("a", farm));
        pump(cloud, uploaded(cloud, "a", farm));
        assertEquals("mine:1", saved(EMAIL, "a"));

        // The title b is taken remotely before this device's first write of b. The upload
        // therefore reports CONFLICT and leaves the remote copy as it was.
        other.n().d(meta(folder(EMAIL), "b", "their b"), media("3")).r();
        write(cloud, "b", "my b", "4", farm);
        pump(cloud, () -> count(ERROR) == 1);
        assertEquals(Arrays.asList("b", "my b", "their b", false, CONFLICT, farm), last(ERROR));
        assertEquals("their b:3", saved(EMAIL, "b"));
    }

    @Test
    public void anUploadPastTheQuotaReportsQuotaAndBacksOff() throws IOException {
        GoogleCloudDevice cloud = cloud(signedIn(EMAIL));
        int farm = cloud.createSession("farm");
        write(cloud, "a", "spring", "1", farm);
        pump(cloud, uploaded(cloud, "a", farm));
        // After setQuotaLimit(3), the upload of 1234 is rejected with QUOTA and null descriptions.
        V0.a_2.setQuotaLimit(3);
        write(cloud, "a", "summer", "1234", farm);
        pump(cloud, () -> count(ERROR) == 1);
        assertEquals(Arrays.asList("a", null, null, false, QUOTA, farm), last(ERROR));

        // The retry waits 30 s, and a write while backing off does not bring it forward.
        V0.a_2.setQuotaLimit(1 << 20);
        write(cloud, "a", "autumn", "12345", farm);
        // 25 one-second frames fall short of the 30 s wait, so the save is still not uploaded.
        // pump then runs until it is, and the remote holds the latest write.
        frames(cloud, 25);
        assertEquals(NOT_UPLOADED, cloud.getUploadState("a", farm));
        pump(cloud, uploaded(cloud, "a", farm));
        assertEquals("autumn:12345", saved(EMAIL, "a"));
    }

    @Test
    public void aCancelledListingFailsAndShowsNoProgressWhileItRuns() throws Exception {
        GoogleCloudDevice cloud = cloud(signedIn(EMAIL));
        int farm = cloud.createSession("farm");
        // Holding the drive keeps the listing running until it has been cancelled.
        synchronized (driveLock()) {
            // While the lock is held the listing is accepted and its progress reads 0. Cancelling
            // inside the block makes the cancel land before the request can finish.
            assertTrue(cloud.getMetaData(farm, 7));
            assertEquals(0f, cloud.getProgress(7), 0f);
            cloud.cancelOperation(7);
        }
        // After release, the callback reports FAILED with operation id 7, and progress reaches 1.
        pump(cloud, () -> count(META) == 1 && cloud.getProgress(7) == 1f);
        assertEquals(Arrays.asList(FAILED, 7), last(META).subList(4, 6));
        // farm + 1 was never created in this test, so the listing is refused at once.
        assertFalse(cloud.getMetaData(farm + 1, 8));
    }

    @Test
    public void anotherAccountForgetsTheRemoteAndDropsOldResults() throws Exception {
        MainActivity activity = signedIn(EMAIL);
        GoogleCloudDevice cloud = cloud(activity);
        int farm = cloud.createSession("farm");
        int barn = cloud.createSession("barn");
        write(cloud, "a", "mine", "1", farm);
        pump(cloud, uploaded(cloud, "a", farm));
        drive(EMAIL).n().f(save(EMAIL, "a").y(), new W0.b_2().B("theirs"), media("2")).r();
        // Before the account changes, the device has learned the remote description theirs.
        assertArrayEquals(new String[] {"theirs"}, (String[]) list(cloud, farm).get(2));
        // This listing ends under the old account but reaches the device after the change.
        cloud.getMetaData(barn, 5);
        // Pumping without frames lets the listing finish while no update hands its result over.
        pump(null, () -> cloud.getProgress(5) == 1f);

        activity.getFlavorManager().signOut();
        // Signed out, the cloud is unavailable. After signing in as another account, the held
        // listing arrives as FAILED, and the next read no longer carries the old remote
        // description.
        assertFalse(cloud.isCloudAvailable());
        activity.getFlavorManager().signIn();
        answer(activity, Activity.RESULT_OK, "other@example.com");
        pump(cloud, () -> count(META) == 2);
        assertEquals(FAILED, last(META).get(4));
        assertEquals(null, read(cloud, "a", farm).get(2));
        assertTrue(cloud.isCloudAvailable());

        // A new write goes to the new account's folder and leaves the first account's file
        // unchanged.
        write(cloud, "a", "new", "3", farm);
        pump(cloud, uploaded(cloud, "a", farm));
        assertEquals("new:3", saved("other@example.com", "a"));
        assertEquals("theirs:2", saved(EMAIL, "a"));

        // An upload still running when the account changes again is uploaded to the new account.
        synchronized (driveLock()) {
            write(cloud, "b", "late", "4", farm);
            // The account changes while b is stuck in UPLOADING. Once released, b ends up under
            // the third account.
            pump(cloud, () -> cloud.getUploadState("b", farm) == UPLOADING);
            activity.getFlavorManager().signOut();
            activity.getFlavorManager().signIn();
            answer(activity, Activity.RESULT_OK, "third@example.com");
        }
        pump(cloud, uploaded(cloud, "b", farm));
        assertEquals("late:4", saved("third@example.com", "b"));
    }
}
