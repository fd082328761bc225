/*
 * Keeps named sessions of files that native code reads and writes locally, and mirrors each file
 * in the background through the driveService object. Public calls either act on local state at
 * once or start worker threads for metadata listing, downloads and uploads. Workers change only a
 * session's cached folder id, and they do that under the session lock; all other results come back
 * as CloudEvent objects in the shared events queue. update() must be called repeatedly: it reacts
 * to sign-in and account changes, dispatches at most one queued event per call on the caller's
 * thread, and starts uploads for dirty files whose countdown has run out. Results reach native
 * code through the native callbacks, and per-session file records persist in SharedPreferences.
 */
package com.quavorio;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class GoogleCloudDevice {
    private Activity activity;
    private GoogleSignInHandler host;
    /**
     * Null until startCloudService succeeds, and set back to null by resetSessions. Each worker
     * and event captures the instance that was current when it started, and dispatch compares it
     * with this field to discard results that belong to an earlier sign-in.
     */
    private V0.a_2 driveService;
    /**
     * Incremented once per createSession, so session ids are not reused within one device object.
     */
    private int nextSessionId = 0;
    private Vector<CloudSession> sessions = new Vector<>();
    /**
     * Guarded by synchronizing on the vector itself: worker threads append through postEvent, and
     * pollEvent removes entries on the thread that calls update.
     */
    private final Vector<CloudEvent> events = new Vector<>();
    /**
     * Sign-in state seen by the previous update call; a difference triggers the reset and restart
     * logic there.
     */
    private boolean lastOnline = false;
    /**
     * Compared by reference in update, so any new account object counts as an account change.
     */
    private GoogleSignInAccount account = null;
    private boolean meteredAllowed = false;
    /**
     * Maps an operationId to its running metadata or download thread. Each thread removes its own
     * entry when it finishes. Access is guarded by synchronizing on the map. Upload threads are
     * not registered here.
     */
    private final Map<Integer, Thread> operationThreads = new HashMap<>();

    enum UploadState {
        Uploaded,
        NotUploaded,
        Uploading
    }

    /**
     * getConflictType returns only None, Soft or Hard; NumLevels is never produced by it.
     */
    enum ConflictType {
        None,
        Soft,
        Hard,
        NumLevels
    }

    /**
     * Only the ordinal crosses into the native callbacks and return values, so the order of these
     * constants is part of the native contract.
     */
    enum ResultCode {
        None,
        Failed,
        Conflict,
        Quota
    }

    /**
     * Groups file records under one name. The name selects both the private directory that holds
     * the file contents and the preferences file that holds the per-file metadata, so two sessions
     * created with the same name share that storage.
     */
    private class CloudSession {
        private int sessionId;
        private String name;
        private ArrayList<CloudFile> files;
        private File localDir;
        private SharedPreferences prefs;
        /**
         * Serializes getDriveFolderId across the worker threads of this session, so that
         * concurrent operations do not each look up or create the folder.
         */
        private final ReentrantLock lock;
        /**
         * Cached together with the driveService it was obtained from; if a different service
         * instance asks, the id is looked up again.
         */
        private String driveFolderId;
        private V0.a_2 driveService;

        CloudSession(String name, int sessionId) {
            this.name = name;
            this.sessionId = sessionId;
            this.files = new ArrayList<>();

            this.localDir = activity.getDir(name, Context.MODE_PRIVATE);
            this.prefs = activity.getSharedPreferences("CloudDevice_Session_LocalMetaData_" + this.name, Context.MODE_PRIVATE);

            this.lock = new ReentrantLock();
            this.driveFolderId = null;
            this.driveService = null;

            // Restores the records written by saveToPreferences, so a new session starts with
            // every file that had local data before.
            loadFromPreferences();
        }

        /**
         * Linear search by exact file name. It returns null only when create is false and no
         * record matches; with create true, a new unsaved record is appended.
         */
        private CloudFile findOrCreateFile(String filename, boolean create) {
            for (CloudFile file: files) {
                if (file.fileName.equals(filename))
                    return file;
            }

            if (create) {
                CloudFile file = new CloudFile(filename, this);
                files.add(file);
                return file;
            }

            return null;
        }

        /**
         * Reads slots 0 to numSlots-1 and skips any slot with an empty name. Loaded records count
         * as saved and synced, while their remote fields stay unknown until a metadata event fills
         * them. For example, numSlots 2 reads the keys "slot0fileName" and "slot1fileName".
         */
        private void loadFromPreferences() {
            final int numSlots = prefs.getInt("numSlots", 0);
            files.clear();

            try {
                for (int i = 0; i < numSlots; i++) {
                    final String filename = prefs.getString("slot" + i + "fileName", "");
                    if (!filename.isEmpty()) {
                        CloudFile file = new CloudFile(filename, this);
                        file.saved = true;
                        file.description = prefs.getString("slot" + i + "description", "");
                        file.dirty = prefs.getBoolean("slot" + i + "dirty", false);
                        file.etag = prefs.getString("slot" + i + "etag", "");
                        file.synced = true;
                        files.add(file);
                    }
                }
            } catch (Exception e) {
                Log.e("GoogleCloudDevice", e.getMessage());
            }
        }

        /**
         * Clears the whole preferences file, then writes only records that have local data, under
         * consecutive indices. Remote-only records are therefore not persisted, and gaps are
         * compacted: files A (saved), B (unsaved) and C (saved) become slot0 = A and slot1 = C
         * with numSlots 2.
         */
        private void saveToPreferences() {
            SharedPreferences.Editor editor = prefs.edit();
            editor.clear();

            int id = 0;
            for (CloudFile file: files) {
                if (file.saved) {
                    editor.putString("slot" + id + "fileName", file.fileName);
                    editor.putString("slot" + id + "description", file.description);
                    editor.putBoolean("slot" + id + "dirty", file.dirty);
                    editor.putString("slot" + id + "etag", file.etag);
                    ++id;
                }
            }
            editor.putInt("numSlots", id);
            editor.apply();
        }
    }

    // Represents a file. This could be a newly created one with no remote counterpart or loaded from
    // Google Cloud or both
    private class CloudFile {
        // This corresponds to the actual cloud file title
        private String fileName;

        // Current description/etag that corresponds to the local file.
        private String description;
        /**
         * Remote etag that the local data was based on. getConflictType compares it with
         * remoteEtag to detect that the remote file changed underneath the local copy.
         */
        private String etag;

        // Local file details. Either a newly created one or downloaded from the cloud.
        private File file;
        private boolean synced; // Set when an upload of the current local data has been started
        private boolean dirty; // Flag that determines if the local data has changes that are not uploaded yet
        private boolean saved; // Flag that determines if we have actual locally written data (even if older than remote version)

        // Remote file details (last read from the "cloud" during this session)
        private boolean remoteKnown;
        /**
         * These three fields are empty strings, not null, while nothing remote is known.
         */
        private String remoteId;
        private String remoteDescription;
        private String remoteEtag;

        // Cloud state
        private float uploadCountdown;
        /**
         * Doubled after failed uploads up to MaxSyncInterval and reset to DefaultSyncInterval
         * after an attempt that needs no retry; uploadCountdown restarts from it after each
         * attempt.
         */
        private float retryInterval;
        /**
         * Non-null from the moment update starts an upload until its UploadFinishedEvent is
         * dispatched. While it is set, metadata events leave this record's remote fields alone and
         * update starts no second upload.
         */
        private Thread uploadThread;

        /**
         * The content path is localDir/fileName. The countdown starts at DefaultSyncInitInterval
         * (1.5) instead of the regular 15, so the first upload of a new record comes sooner.
         */
        private CloudFile(String fileName, CloudSession session) {
            this.fileName = fileName;
            this.saved = false;
            this.description = "";
            this.file = new File(session.localDir, this.fileName);
            this.etag = "";
            this.remoteKnown = false;
            this.remoteId = "";
            this.remoteDescription = "";
            this.remoteEtag = "";
            this.dirty = false;
            this.synced = false;
            this.uploadThread = null;
            this.uploadCountdown = DefaultSyncInitInterval;
            this.retryInterval = DefaultSyncInterval;
        }

        /**
         * Forgets the local data and deletes the file, but keeps the remote fields. A file known
         * remotely therefore becomes a remote-only record that displays the remote description.
         */
        private void reset() {
            saved = false;
            dirty = false;
            etag = "";
            description = "";
            file.delete();
        }

        /**
         * A conflict needs local data, known remote metadata and a base etag that differs from the
         * remote one. It is Hard when local changes are not yet uploaded and Soft otherwise.
         * Example: saved, remoteKnown, etag "A", remoteEtag "B", dirty false gives Soft; with
         * dirty true it gives Hard.
         */
        private ConflictType getConflictType() {
            if (saved && remoteKnown && etag.equals(remoteEtag) == false) {
                return dirty ? ConflictType.Hard : ConflictType.Soft;
            } else {
                return ConflictType.None;
            }
        }

        private String getDisplayDescription() {
            return saved ? description : remoteDescription;
        }

        /**
         * A clean file reports Uploaded whether or not a thread exists; a dirty file reports
         * Uploading only while its upload thread is set.
         */
        private UploadState getUploadState() {
            return dirty ? (uploadThread == null ? UploadState.NotUploaded : UploadState.Uploading) : UploadState.Uploaded;
        }

        private void clearRemoteInfo() {
            remoteId = remoteDescription = remoteEtag = "";
            remoteKnown = false;
        }

        /**
         * Returns null when there is no local data, the file is missing, a read returns no bytes
         * before the expected length is reached, or an IOException occurs. The loop is needed
         * because a single read may return fewer bytes than requested.
         */
        private byte[] readLocalData() {
            if (saved == false) {
                return null;
            }

            if (file.exists() == false) {
                Log.e("GoogleCloudDevice", "readLocalFile(): savegame file doesn't exist.");
                return null;
            }

            final int fileSize = (int)file.length();
            byte[] fileData = new byte[fileSize];
            try (InputStream stream = new FileInputStream(file)) {
                int processed = 0;
                while (processed < fileSize) {
                    int readSize = stream.read(fileData, processed, fileSize - processed);
                    if (readSize > 0) {
                        processed += readSize;
                    } else {
                        Log.e("GoogleCloudDevice", "readLocalFile(): failed with non-positive read size");
                        return null;
                    }
                }
                return fileData;
            } catch (IOException ioe) {
                Log.e("GoogleCloudDevice", "readLocalFile(): failed, status " + ioe.getMessage());
                return null;
            }
        }

        /**
         * Adopting the remote etag as the base makes getConflictType return None. Setting dirty
         * and clearing synced then lets update upload the local version, and that upload carries
         * an etag that matches the current remote file.
         */
        private void markResolvedLocal() {
            etag = remoteEtag;
            dirty = true;
            synced = false;
        }

        /**
         * Any null value from the remote metadata is stored as an empty string, so later equals
         * and isEmpty checks never see null.
         */
        private void applyRemoteInfo(W0.b_2 gFile) {
            remoteKnown = true;
            remoteId = gFile.y() != null ? gFile.y() : "";
            remoteDescription = gFile.u() != null ? gFile.u() : "";
            remoteEtag = gFile.v() != null ? gFile.v() : "";
        }

        /**
         * Overwrites the local file with the whole buffer. markWritten runs only after the write
         * succeeded, so a failed write leaves the flags unchanged.
         */
        private boolean writeLocalStream(String description, ByteArrayOutputStream stream) {
            try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                stream.writeTo(fileOutputStream);
                fileOutputStream.close();
                markWritten(description);
                return true;
            } catch (Exception e) {
                Log.v("GoogleCloudDevice", "writeLocalData(): can't write local cloud file with stream.");
                return false;
            }
        }

        /**
         * A null data array produces an empty file; otherwise the first dataSize bytes of data are
         * written.
         */
        private boolean writeLocalData(String description, byte[] data, int dataSize) {
            try (OutputStream fileOutputStream = new FileOutputStream(file)) {
                if (data == null)
                    fileOutputStream.write(new byte[0]);
                else
                    fileOutputStream.write(data, 0, dataSize);
                fileOutputStream.close();
                markWritten(description);
                return true;
            } catch (Exception e) {
                Log.v("GoogleCloudDevice", "writeLocalData(): can't write local cloud file.");
                return false;
            }
        }

        /**
         * On the first write after having no local data, the base etag becomes the current
         * remoteEtag, so writing over a known remote file starts without a conflict; later writes
         * keep the older base. Clearing synced tells an upload already in flight that the data
         * changed, so its completion will not clear dirty.
         */
        private void markWritten(String description) {
            if (saved == false) {
                saved = true;
                etag = remoteEtag;
            }

            dirty = true;
            saved = true;
            synced = false;
            this.description = description;
        }
    }

    /**
     * Events are created on worker threads and run on the thread that calls update, which is where
     * session state is changed.
     */
    private static abstract class CloudEvent {
        abstract void dispatch(GoogleCloudDevice device);
    }

    private static class GetMetaDataEvent extends CloudEvent {
        V0.a_2 driveService;
        CloudSession session;
        int operationId;
        ResultCode resultCode;
        Collection<W0.b_2> remoteFiles;

        private GetMetaDataEvent(V0.a_2 driveService, CloudSession session, int operationId, Collection<W0.b_2> remoteFiles, ResultCode resultCode) {
            this.driveService = driveService;
            this.session = session;
            this.operationId = operationId;
            this.resultCode = resultCode;
            this.remoteFiles = remoteFiles;
        }

        @Override
        void dispatch(GoogleCloudDevice device) {
            // A session deleted in the meantime gets no native callback; the result is only
            // logged.
            if (device.sessions.contains(session)) {
                // A result from an earlier service instance is turned into a failure, but the list
                // below is still rebuilt from the local records.
                if (this.driveService != device.driveService) {
                    remoteFiles = null;
                    resultCode = ResultCode.Failed;
                }

                // Every record without an upload in flight loses its remote fields, and
                // remote-only records are dropped. Records that are uploading keep their state,
                // because their own completion event checks remoteId and etag.
                Iterator<CloudFile> fileIter = session.files.iterator();
                while (fileIter.hasNext()) {
                    CloudFile file = fileIter.next();
                    if (file.uploadThread == null) {
                        file.clearRemoteInfo();
                        if (file.saved == false) {
                            fileIter.remove();
                        }
                    }
                }

                // Update sessionData with information from the remote files
                if (remoteFiles != null) {
                    // Each titled remote file refreshes its record's remote fields. An unknown
                    // title creates a new remote-only record, which has saved false.
                    for (W0.b_2 remoteFile : remoteFiles) {
                        if (remoteFile.z() != null) {
                            CloudFile slot = session.findOrCreateFile(remoteFile.z(), true);
                            if (slot.uploadThread == null) {
                                slot.applyRemoteInfo(remoteFile);
                            }
                        }
                    }
                }

                // Construct local values for the callback
                session.saveToPreferences();
                // The four arrays are parallel: index i in each describes session.files.get(i).
                final int numFiles = session.files.size();
                String[] filenames = new String[numFiles];
                String[] descriptions = new String[numFiles];
                String[] remoteDescriptions = new String[numFiles];
                boolean[] remoteDiffersSoft = new boolean[numFiles];

                for (int i = 0; i < numFiles; i++) {
                    CloudFile file = session.files.get(i);
                    filenames[i] = file.fileName;
                    descriptions[i] = file.getDisplayDescription();
                    ConflictType info = file.getConflictType();
                    // A null remote description tells native code that there is no conflict.
                    // Otherwise the remote description is passed, together with whether the
                    // conflict is Soft.
                    if (info == ConflictType.None) {
                        remoteDescriptions[i] = null;
                        remoteDiffersSoft[i] = false;
                    } else {
                        remoteDescriptions[i] = file.remoteDescription;
                        remoteDiffersSoft[i] = info == ConflictType.Soft;
                    }
                }

                device.nativeCallbackGetMetaData(filenames, descriptions, remoteDescriptions, remoteDiffersSoft, this.resultCode.ordinal(), this.operationId);
            } else {
                Log.e("GoogleCloudDevice", "GetMetaDataFinishedEvent with deleted session");
            }
        }
    }

    /**
     * Carries results that were already computed; dispatch only checks that the session still
     * exists and that the service is unchanged.
     */
    private static class ReadFileEvent extends CloudEvent {
        V0.a_2 driveService;
        CloudSession session;
        int operationId;
        String fileName;
        String description;
        String remoteDescription;
        byte[] data;
        boolean conflictSoft;
        ResultCode resultCode;

        private ReadFileEvent(V0.a_2 driveService, CloudSession session, int operationId, String fileName, String description, byte[] data, String remoteDescription, boolean conflictSoft, ResultCode resultCode) {
            this.driveService = driveService;
            this.session = session;
            this.operationId = operationId;
            this.fileName = fileName;
            this.description = description;
            this.remoteDescription = remoteDescription;
            this.conflictSoft = conflictSoft;
            this.data = data;
            this.resultCode = resultCode;
        }

        @Override
        void dispatch(GoogleCloudDevice device) {
            if (device.sessions.contains(session)) {
                // If the service changed since the read started, the data is withheld and Failed
                // is reported instead.
                if (this.driveService == device.driveService) {
                    device.nativeCallbackOnReadFileFinished(fileName, description, remoteDescription, conflictSoft, data, resultCode.ordinal(), operationId);
                } else {
                    device.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, ResultCode.Failed.ordinal(), operationId);
                }
            } else {
                Log.e("GoogleCloudDevice", "ReadFileFinishedEvent with deleted session");
            }
        }
    }

    private static class UploadFinishedEvent extends CloudEvent {
        V0.a_2 driveService;
        CloudSession session;
        String fileName;
        String remoteId;
        String etag;
        ResultCode resultCode;
        W0.b_2 remoteFile;
        boolean retryAfterFailure;

        private UploadFinishedEvent(V0.a_2 driveService, CloudSession session, String fileName, String remoteId, String etag, W0.b_2 remoteFile, ResultCode result, boolean retryAfterFailure) {
            this.driveService = driveService;
            this.session = session;
            this.fileName = fileName;
            // A new-file upload passes a null remoteId; storing "" lets dispatch test that case
            // with isEmpty.
            this.remoteId = remoteId != null ? remoteId : "";
            this.etag = etag;
            this.remoteFile = remoteFile;
            this.resultCode = result;
            this.retryAfterFailure = retryAfterFailure;
        }

        @Override
        void dispatch(GoogleCloudDevice device) {
            if (device.sessions.contains(session)) {
                // create false: the record may have been removed while the upload ran, and a
                // missing record only gets logged.
                CloudFile file = session.findOrCreateFile(fileName, false);
                if (file != null) {

                    // A result from an earlier service only releases the upload slot; remote
                    // fields, preferences and intervals are left as they are.
                    if (this.driveService != device.driveService) {
                        file.uploadThread = null;
                        return;
                    }

                    boolean gotConflict = false;

                    // Apply the result only if the remote file is still the one the upload was based on
                    if ((remoteId.isEmpty() && file.remoteKnown == false) || (file.remoteKnown && file.remoteId.equals(remoteId) && file.remoteEtag.equals(etag))) {
                        if (remoteFile != null) {
                            file.applyRemoteInfo(remoteFile);
                            // Here etag is the base etag captured when the upload started, so the
                            // result is used only if no conflict resolution changed the base
                            // since. On success, the new remote etag becomes the base, and dirty
                            // clears only if synced is still true, meaning no write happened
                            // during the upload.
                            if (file.saved && file.etag.equals(etag)) {
                                switch (resultCode) {
                                    case None:
                                        file.etag = file.remoteEtag;
                                        file.dirty = !file.synced ? file.dirty : false;
                                        break;

                                    // A new-file upload that finds an existing remote file returns
                                    // Failed together with that file's metadata. Example: local
                                    // etag "" and remote etag "X" after applyRemoteInfo give a
                                    // Hard conflict, because the record is dirty.
                                    case Conflict:
                                    case Failed:
                                        gotConflict = true;
                                        break;
                                }
                            }
                        } else {
                            // With no metadata returned, the remote fields are forgotten, so the
                            // next upload takes the new-file path and looks the file up by title
                            // again.
                            file.clearRemoteInfo();
                            if (file.saved == false) {
                                session.files.remove(file);
                            }
                        }

                        session.saveToPreferences();
                    }

                    file.uploadThread = null;

                    // Backoff example: 15, 30, 60 and so on, until the value is capped at 3600.
                    if (retryAfterFailure) {
                        file.retryInterval = Math.min(file.retryInterval * 2.0f, MaxSyncInterval);
                    } else {
                        file.retryInterval = DefaultSyncInterval;
                    }
                    file.uploadCountdown = file.retryInterval;

                    // The conflict callback fires only if a conflict is still detected after the
                    // remote fields were refreshed. It passes the sessionId, because uploads have
                    // no operationId.
                    if (gotConflict) {
                        ConflictType info = file.getConflictType();
                        if (info != ConflictType.None) {
                            device.nativeHandleUploadError(file.fileName, file.description, file.remoteDescription, info == ConflictType.Soft, ResultCode.Conflict.ordinal(), session.sessionId);
                        }
                    } else if (resultCode == ResultCode.Quota) {
                        device.nativeHandleUploadError(file.fileName, null, null, false, ResultCode.Quota.ordinal(), session.sessionId);
                    }
                } else {
                    Log.e("GoogleCloudDevice", "UploadFinishedEvent with removed filed");
                }
            } else {
                Log.e("GoogleCloudDevice", "UploadFinishedEvent with deleted session");
            }
        }
    }

    /**
     * Carries a downloaded buffer plus its metadata; dispatch stores it locally before answering
     * native code.
     */
    private static class ReadFileWithDriveDataEvent extends CloudEvent {
        V0.a_2 driveService;
        CloudSession session;
        int operationId;
        String fileName;
        W0.b_2 remoteFile;
        ByteArrayOutputStream data;

        private ReadFileWithDriveDataEvent(V0.a_2 driveService, CloudSession session, int operationId, String fileName, W0.b_2 remoteFile, ByteArrayOutputStream data) {
            this.driveService = driveService;
            this.session = session;
            this.operationId = operationId;
            this.fileName = fileName;
            this.remoteFile = remoteFile;
            this.data = data;
        }

        @Override
        void dispatch(GoogleCloudDevice device) {
            if (device.sessions.contains(session)) {
                CloudFile file = session.findOrCreateFile(fileName, false);
                // A removed record or an earlier service instance yields Failed without writing
                // anything.
                if (file != null && this.driveService == device.driveService) {
                    // Data is written only if the record still has no local data. If native code
                    // wrote the file during the download, that local version is returned instead.
                    if (file.saved == false) {
                        if (file.writeLocalStream(remoteFile.u() != null ? remoteFile.u() : "", data) == false) {
                            // On a write failure, reset leaves no local data, so readLocalData
                            // below returns null and the callback reports Failed.
                            file.reset();
                            Log.e("GoogleCloudDevice", "Failed to download cloud file. Can't write to local storage.");
                        } else {
                            // The copy came from the remote file, so nothing needs uploading. The
                            // remote fields are refreshed from the metadata fetched with the
                            // download, after markWritten took its base etag from the previously
                            // known remoteEtag.
                            file.dirty = false;
                            file.applyRemoteInfo(remoteFile);
                        }
                        session.saveToPreferences();
                    }

                    byte[] localData = file.readLocalData();
                    if (localData == null) {
                        device.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, ResultCode.Failed.ordinal(), operationId);
                    } else {
                        ConflictType info = file.getConflictType();
                        device.nativeCallbackOnReadFileFinished(fileName, file.description, info == ConflictType.None ? null : file.remoteDescription, info == ConflictType.Soft, localData, ResultCode.None.ordinal(), operationId);
                    }
                } else {
                    device.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, ResultCode.Failed.ordinal(), operationId);
                }
            } else {
                Log.e("GoogleCloudDevice", "ReadFileFinishedWithDriveDataEvent with deleted session");
            }
        }
    }

    /**
     * Removes events in FIFO order, one per call; it returns null when the queue is empty.
     */
    private CloudEvent pollEvent() {
        CloudEvent event = null;
        synchronized (events) {
            if (events.isEmpty() == false) {
                event = events.firstElement();
                events.remove(0);
            }
        }

        return event;
    }

    /**
     * Linear search by id; it returns null for an unknown or deleted session.
     */
    private CloudSession findSession(int sessionId) {
        for (int id = 0; id < sessions.size(); ++id) {
            if (sessions.get(id).sessionId == sessionId) {
                return sessions.get(id);
            }
        }
        return null;
    }

    /**
     * Drops the service and all remote knowledge but keeps local data. Remote-only records
     * disappear, because they have nothing local. Upload thread fields are left untouched.
     */
    private void resetSessions() {
        driveService = null;
        for (CloudSession session : sessions) {
            Iterator<CloudFile> iter = session.files.iterator();
            while (iter.hasNext()) {
                CloudFile file = iter.next();
                file.clearRemoteInfo();
                if (file.saved == false) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Blocking request for the "limit, usage" fields. It answers true when the remaining space
     * covers the requirement, and also when either value is missing or the request fails, so
     * uploadFile then reports Failed rather than Quota. Example: limit 100, usage 90 and 20
     * required gives 10 < 20, so false.
     */
    private boolean hasQuotaAvailable(V0.a_2 driveService, int requiredQuotaSpace) {
        try {
            W0.a_2 driveState = driveService.m().a().L("limit, usage").r();
            Long limit = driveState.u();
            Long usage = driveState.v();
            if (limit != null && usage != null) {
                return limit - usage >= requiredQuotaSpace;
            }
        } catch (IOException e) {
            Log.e("GoogleCloudDevice", "uploadFile(): Cant't check for user quota: " + e.getMessage());
        }
        return true;
    }

    // Escapes a value for use inside a single-quoted Drive query string
    private static String escapeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Waits up to 60000 ms for the session lock and returns null on timeout or interruption. A
     * cached id is reused for the same service. Otherwise it searches for a folder titled with the
     * session name using the query below, takes the first match, or builds new folder metadata and
     * takes the id returned for it. On IOException it returns null.
     */
    private String getDriveFolderId(V0.a_2 driveService, CloudSession session) {
        try {
            if (session.lock.tryLock(60000, TimeUnit.MILLISECONDS) == false) {
                return null;
            }
        } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets readRemoteMetadata notice the cancellation and
            // discard its result.
            Thread.currentThread().interrupt();
            return null;
        }

        try {
            if (session.driveFolderId == null || session.driveService != driveService) {
                session.driveFolderId = null;
                try {
                    W0.c_2 response = driveService.n().e()
                            .N("appDataFolder")
                            .L("nextPageToken, items(id, title)")
                            .M("mimeType='application/vnd.google-apps.folder' and title = '" + escapeQueryValue(session.name) + "'")
                            .r();
                    List<W0.b_2> folders = response.u();
                    if (folders != null && folders.size() > 0) {
                        session.driveFolderId = folders.get(0).y();
                    } else {
                        W0.b_2 folderMetadata = new W0.b_2()
                                .D(Collections.singletonList(new W0.d_2().v("appDataFolder")))
                                .C("application/vnd.google-apps.folder")
                                .E(session.name);
                        W0.b_2 folder = driveService.n().c(folderMetadata).r();
                        session.driveFolderId = folder.y();
                    }
                    // The service is recorded only after a successful lookup, so a failed lookup
                    // is retried on the next call.
                    session.driveService = driveService;
                } catch (IOException e) {
                    Log.e("GoogleCloudDevice", "getDriveFolderIdThreadSafeBlocking(): Error while loading drive folder id: " + e.getMessage());
                }
            }
            return session.driveFolderId;
        } finally {
            session.lock.unlock();
        }
    }

    /**
     * Returns false without a ConnectivityManager. When metered connections are not allowed, the
     * active network must report NET_CAPABILITY_NOT_METERED.
     */
    private boolean hasNetwork() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null) {
            return false;
        }

        // With metered connections allowed, any active network will do.
        if (meteredAllowed) {
            return connMgr.getActiveNetwork() != null;
        }

        NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
        return networkCapabilities != null && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    /**
     * Runs on a worker thread. It lists the children of the session folder, reduces them to one
     * file per title and posts exactly one GetMetaDataEvent, with Failed when the folder id is
     * missing, the request throws, or the thread was interrupted.
     */
    private void readRemoteMetadata(V0.a_2 driveService, CloudSession session, int operationId) {
        Collection<W0.b_2> remoteFiles = null;
        ResultCode resultCode = ResultCode.Failed;

        try {
            String folderId = getDriveFolderId(driveService, session);
            if (folderId != null) {
                W0.c_2 response = driveService.n().e()
                        .N("appDataFolder")
                        .L("nextPageToken, items(id, title, description, etag)")
                        .M("'" + folderId + "' in parents")
                        .r();

                // Make sure we don't duplicate files with stored remote metadata
                TreeMap<String, W0.b_2> fileMap = new TreeMap<>();
                List<W0.b_2> files = response.u();
                if (files != null) {
                    for (W0.b_2 file : files) {
                        // Ignore files with no title.
                        if (file.z() == null) {
                            continue;
                        }

                        String filename = file.z();
                        // A file without an id is skipped.
                        if (file.y() == null) {
                            continue;
                        }

                        W0.b_2 existing = fileMap.putIfAbsent(filename, file);
                        if (existing != null) {

                            // Given two files with the same title, keep the one with a description,
                            // otherwise the one with the smaller id. The other one is deleted.
                            final String descA = file.u() != null ? file.u() : "";
                            final String descB = existing.u() != null ? existing.u() : "";
                            // If exactly one of the two has a description, that one is kept.
                            // Otherwise the file whose id sorts lower is kept. Example: existing
                            // has a description and the new file does not, so descA is empty,
                            // descB is not, and keepExisting is true.
                            final boolean keepExisting = descA.isEmpty() != descB.isEmpty() ? descA.isEmpty() : existing.y().compareTo(file.y()) < 0;
                            if (keepExisting) {
                                driveService.n().a(file.y()).r();
                            } else {
                                fileMap.put(filename, file);
                                driveService.n().a(existing.y()).r();
                            }
                        }
                    }
                }

                // The map's values view becomes the event payload.
                remoteFiles = fileMap.values();
                resultCode = ResultCode.None;
            }
        } catch (IOException ioe) {
            Log.e("GoogleCloudDevice", "readRemoteMetadata(): failed retrieving metadata: " + ioe.getMessage());
            remoteFiles = null;
            resultCode = ResultCode.Failed;
        }

        // Thread is marked as canceled, so discard the result
        if (Thread.currentThread().isInterrupted()) {
            remoteFiles = null;
            resultCode = ResultCode.Failed;
        }

        // Posted on every path, so each metadata request produces exactly one callback.
        postEvent(new GetMetaDataEvent(driveService, session, operationId, remoteFiles, resultCode));
    }

    private void postEvent(CloudEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }

    /**
     * Fetches the metadata first and requires both a size and a head revision. It then reads that
     * revision into a buffer sized from the metadata. A size mismatch, missing fields or an
     * IOException each post one ReadFileEvent with Failed; success posts a
     * ReadFileWithDriveDataEvent.
     */
    private void downloadFile(V0.a_2 driveService, CloudSession session, int operationId, String fileName, String remoteId) {
        W0.b_2 remoteFile = null;
        ByteArrayOutputStream data = null;
        try {
            remoteFile = driveService.n().b(remoteId)
                    .L("id, title, description, etag, fileSize, headRevisionId")
                    .r();

            String revision = remoteFile.x();
            if (remoteFile.w() == null || revision == null) {
                Log.e("GoogleCloudDevice", "Failed to download cloud file. No file size or provision provided.");
                postEvent(new ReadFileEvent(driveService, session, operationId, fileName, null, null, null, false, ResultCode.Failed));
                return;
            }

            int fileSize = remoteFile.w().intValue();
            data = new ByteArrayOutputStream(fileSize);
            driveService.n().b(remoteId)
                    .M(revision)
                    .t(data);

            // Comparing the received byte count with the reported size turns a truncated transfer
            // into a failure.
            if (data.size() != fileSize) {
                Log.e("GoogleCloudDevice", "Failed to download cloud file. Downloaded size does't match file size.");
                postEvent(new ReadFileEvent(driveService, session, operationId, fileName, null, null, null, false, ResultCode.Failed));
                return;
            }
        } catch (IOException ioe) {
            Log.e("GoogleCloudDevice", "Failed to download cloud file. " + ioe.getMessage());
            remoteFile = null;
            data = null;
        }

        if (remoteFile != null && data != null) {
            postEvent(new ReadFileWithDriveDataEvent(driveService, session, operationId, fileName, remoteFile, data));
        } else {
            postEvent(new ReadFileEvent(driveService, session, operationId, fileName, null, null, null, false, ResultCode.Failed));
        }
    }

    /**
     * Builds a new driveService from the signed-in account's credential. On any exception it only
     * logs and leaves the field as it was, and isCloudAvailable then reports the cloud as
     * unavailable if the field is null.
     */
    private void startCloudService() {
        try {
            final List<String> scopes = Collections.singletonList("https://www.googleapis.com/auth/drive.appdata");
            final I0.a_2 credential = I0.a_2.d(activity, scopes);
            credential.c(host.getSignedInAccount().I());
            driveService = new V0.a_2.b_2(F0.a_2.a(),
                    new S0.a_2(),
                    credential)
                .i("Farming Simulator 20")
                .h();
        } catch (Exception e) {
            Log.e("GoogleCloudDevice", "Start cloud service failed. " + e.getMessage());
        }
    }

    /**
     * Runs on an upload thread and posts exactly one UploadFinishedEvent. A known remoteId updates
     * that file with the base etag attached. Without one, it looks for a same-title file in the
     * session folder and either reports that file or creates a new one. retryAfterFailure is set
     * only where a later retry should back off.
     */
    private void uploadFile(V0.a_2 driveService, CloudSession session, String filename, String remoteId, String description, byte[] data, String etag) {
        W0.b_2 remoteFile = null;
        ResultCode resultCode = ResultCode.Failed;
        boolean retryAfterFailure = false;

        final N0.c_2 mediaContent = new N0.c_2("application/octet-stream", data);
        if (remoteId != null) {
            // Remote file ID known already. Update remote from local change
            try {
                final W0.b_2 metaData = new W0.b_2()
                        .E(filename)
                        .B(description);

                final L0.b_2 request = driveService.n()
                        .f(remoteId, metaData, mediaContent)
                        .L("id, title, description, etag");
                // The base etag goes along with the update; a 412 status below is treated as the
                // remote file having changed since the base was taken.
                request.y().O(etag);
                remoteFile = (W0.b_2) request.r();
                resultCode = ResultCode.None;
            } catch (GoogleJsonResponseException e) {
                final int statusCode = e.b();
                // On 412, the current remote metadata is fetched and reported as Conflict, so
                // dispatch can refresh the record and tell native code.
                if (statusCode == 412) {
                    Log.v("GoogleCloudDevice", "uploadFile(): Remote file has been changed during the upload. " + e.getMessage());
                    try {
                        remoteFile = driveService.n().b(remoteId)
                                .L("id, title, description, etag")
                                .r();
                        resultCode = ResultCode.Conflict;
                    } catch (IOException ioe) {
                        Log.e("GoogleCloudDevice", "uploadFile(): Error while retrieving latest file information after conflict: " + e.getMessage());
                    }
                } else if (statusCode == 404) {
                    Log.e("GoogleCloudDevice", "uploadFile(): Error while uploading the file. File not found: " + e.getMessage());
                } else {
                    // For other HTTP errors, a quota shortfall for this payload size turns the
                    // result into Quota.
                    resultCode = hasQuotaAvailable(driveService, data.length) == false ? ResultCode.Quota : ResultCode.Failed;
                    retryAfterFailure = true;
                }
            } catch (IOException ioe) {
                resultCode = ResultCode.Failed;
                retryAfterFailure = true;
            }
        } else {
            // A null folder id leaves the result as Failed with no metadata and no backoff flag.
            String folderId = getDriveFolderId(driveService, session);
            if (folderId != null) {
                try {
                    // Determine if a remote file exists already
                    W0.b_2 existingRemoteFile = null;

                    W0.c_2 response = driveService.n().e()
                            .N("appDataFolder")
                            .L("nextPageToken, items(id, title, description, etag)")
                            .M("title='" + escapeQueryValue(filename) + "' and '" + folderId + "' in parents")
                            .r();
                    List<W0.b_2> files = response.u();

                    // If there are multiple remote files choose the one with a description,
                    // otherwise the one with the smallest id
                    if (files != null) {
                        for (W0.b_2 file: files) {
                            // Ignore files with no title.
                            if (file.z() == null) {
                                continue;
                            }

                            // Ignore files with no remote id.
                            if (file.y() == null) {
                                continue;
                            }

                            final String descA = file.u() != null ? file.u() : "";
                            // descB is empty while no file has been chosen yet.
                            final String descB = existingRemoteFile != null && existingRemoteFile.u() != null ? existingRemoteFile.u() : "";

                            // Choose file if:
                            // There is no chosen file yet.
                            // Only the current file has a description.
                            // Both or neither have one and the current file's id is not larger.
                            final boolean chooseFile = existingRemoteFile == null ||
                                (descA.isEmpty() != descB.isEmpty() ? !descA.isEmpty() :
                                existingRemoteFile.y().compareTo(file.y()) >= 0);

                            if (chooseFile) {
                                existingRemoteFile = file;
                            }
                        }
                    }


                    // The existing file's metadata goes back as Failed; in dispatch its etag
                    // differs from the local base, so the user is asked to resolve a conflict.
                    if (existingRemoteFile != null) {
                        // A remote file with this title exists already; report its metadata without uploading
                        remoteFile = existingRemoteFile;
                        resultCode = ResultCode.Failed;
                    } else {
                        final W0.b_2 metaData = new W0.b_2()
                                .D(Collections.singletonList(new W0.d_2().v(folderId)))
                                .C("application/octet-stream")
                                .E(filename)
                                .B(description);

                        remoteFile = driveService.n().d(metaData, mediaContent)
                                .L("id, title, description, etag")
                                .r();
                        resultCode = ResultCode.None;
                    }
                } catch (IOException ioe) {
                    Log.e("GoogleCloudDevice", "uploadFile(): initial upload failed: " + ioe.getMessage());
                    remoteFile = null;
                    resultCode = ResultCode.Failed;
                    retryAfterFailure = true;
                }
            }
        }

        // remoteId is null on the new-file path; the event constructor turns it into "".
        postEvent(new UploadFinishedEvent(driveService, session, filename, remoteId, etag, remoteFile, resultCode, retryAfterFailure));
    }

    /**
     * Units match uploadCountdown, which update decrements by deltaTime * 0.001 per call.
     */
    private static final float MaxSyncInterval = 3600.0f;
    private static final float DefaultSyncInterval = 15.0f;
    private static final float DefaultSyncInitInterval = 1.5f;

    // If connecting on the metered connection should be allowed
    public void allowMeteredConnection(boolean meteredAllowed) {
        this.meteredAllowed = meteredAllowed;
    }

    /**
     * Affects only metadata and download threads registered under operationId; an unknown or
     * finished id does nothing.
     */
    public void cancelOperation(int operationId) {
        synchronized (operationThreads) {
            Thread thread = operationThreads.get(operationId);
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    public GoogleCloudDevice(Activity activity, GoogleSignInHandler host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Loads any persisted records for this name right away; the returned id is what every other
     * public call expects.
     */
    public int createSession(String name) {
        CloudSession session = new CloudSession(name, nextSessionId++);
        sessions.add(session);
        return session.sessionId;
    }

    /**
     * Only the in-memory session is dropped; events still queued for it are logged on dispatch and
     * produce no callback.
     */
    public boolean deleteSession(int sessionId) {
        // This doesn't remove local or remote files.
        for (int id = 0; id < sessions.size(); ++id) {
            if (sessions.get(id).sessionId == sessionId) {
                sessions.removeElementAt(id);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only for an unknown session; the result arrives later through update. Offline,
     * it posts an event with no remote list and code None, so native code receives only the
     * records that have local data.
     */
    boolean getMetaData(int sessionId, int operationId) {
        final CloudSession session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "getMetaData() Session doesn't exist");
            return false;
        }

        // Fetch remote metadata only if the cloud is available on an allowed network
        if (isCloudAvailable() && hasNetwork()) {
            final V0.a_2 driveService = this.driveService;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readRemoteMetadata(driveService, session, operationId);
                    synchronized (operationThreads) {
                        operationThreads.remove(operationId);
                    }
                }
            });
            synchronized (operationThreads) {
                // The thread is registered before it starts, so its own removal cannot run before
                // this put.
                operationThreads.put(operationId, thread);
            }
            thread.start();
        } else {
            postEvent(new GetMetaDataEvent(driveService, session, operationId, null, ResultCode.None));
        }

        return true;
    }

    /**
     * Reports 0 while the operation's thread is registered and 1 otherwise, including for ids that
     * were never used.
     */
    public float getProgress(int operationId) {
        synchronized (operationThreads) {
            final Thread thread = operationThreads.get(operationId);
            return thread != null ? 0.0f : 1.0f;
        }
    }

    /**
     * An unknown session or file is reported as NotUploaded.
     */
    public int getUploadState(String filename, int sessionId) {
        final CloudSession session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "getUploadState() Session not exist");
            return UploadState.NotUploaded.ordinal(); // For safety
        }

        CloudFile file = session.findOrCreateFile(filename, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "getUploadState() file not found. Filename: " + filename);
            return UploadState.NotUploaded.ordinal();
        }

        return file.getUploadState().ordinal();
    }

    /**
     * Requires a ConnectivityManager, a signed-in user and a built service; actual network state
     * is checked separately by hasNetwork.
     */
    public boolean isCloudAvailable() {
        final ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connMgr != null && host.isSignedIn() && driveService != null;
    }

    /**
     * These callbacks are called only from event dispatch, and therefore on the thread that calls
     * update.
     */
    native void nativeCallbackOnReadFileFinished(String filename, String description, String remoteDescription, boolean remoteDiffersSoft, byte[] data, int errorCode, int operationId);
    native void nativeCallbackGetMetaData(String[] filenames, String[] descriptions, String[] remoteDescriptions, boolean[] remoteDiffersSoft, int errorCode, int operationId);
    native void nativeHandleUploadError(String filename, String dirtyDescription, String remoteDescription, boolean remoteDiffersSoft, int errorCode, int sessionId);

    public void saveSessions() {
        for (CloudSession sessionData : sessions) {
            sessionData.saveToPreferences();
        }
    }

    /**
     * Apart from an unknown session, every path answers through an event on a later update call. A
     * remote-only record is downloaded when online; otherwise local data is read, so a remote-only
     * record offline reports Failed.
     */
    public void readFile(String filename, int sessionId, int operationId) {
        CloudSession session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "readFile() Session doesn't exist");
            return;
        }

        CloudFile file = session.findOrCreateFile(filename, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "readFile() file not found. Filename: " + filename);
            postEvent(new ReadFileEvent(driveService, session, operationId, filename, null, null, null, false, ResultCode.Failed));
        } else {
            if (file.saved == false && isCloudAvailable() && hasNetwork()) {
                final String remoteId = file.remoteId;
                final V0.a_2 driveService = this.driveService;
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        downloadFile(driveService, session, operationId, filename, remoteId);
                        synchronized (operationThreads) {
                            operationThreads.remove(operationId);
                        }
                    }
                });
                synchronized (operationThreads) {
                    operationThreads.put(operationId, thread);
                }
                thread.start();
            } else {
                byte[] data = file.readLocalData();
                if (data == null) {
                    postEvent(new ReadFileEvent(driveService, session, operationId, filename, null, null, null, false, ResultCode.Failed));
                } else {
                    ConflictType info = file.getConflictType();
                    postEvent(new ReadFileEvent(driveService, session, operationId, filename, file.description, data, info == ConflictType.None ? null : file.remoteDescription, info == ConflictType.Soft, ResultCode.None));
                }
            }
        }
    }

    /**
     * Synchronous. data and error act as single-element output arrays, and the return value is the
     * description to display, or "" on failure.
     */
    public String readLocalFile(String fileName, int sessionId, byte[][] data, int[] error) {
        CloudSession session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "readLocalFile(), session not exist");
            error[0] = ResultCode.Failed.ordinal();
            return "";
        }

        CloudFile file = session.findOrCreateFile(fileName, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "readLocalFile() file not found. Filename: " + fileName);
            error[0] = ResultCode.Failed.ordinal();
            return "";
        }

        byte[] localData = file.readLocalData();
        if (localData == null) {
            Log.e("GoogleCloudDevice", "readLocalFile(): can't read local data. Filename: " + fileName);
            error[0] = ResultCode.Failed.ordinal();
            return "";
        } else {
            data[0] = localData;
            error[0] = ResultCode.None.ordinal();
            return file.getDisplayDescription();
        }
    }

    /**
     * Keeps the local version: the record adopts the remote etag as its base and is queued for
     * upload. Files not in conflict report Failed.
     */
    public int resolveFileWithLocal(String filename, int sessionId) {
        CloudSession session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "Session not exist");
            return ResultCode.Failed.ordinal();
        }

        CloudFile file = session.findOrCreateFile(filename, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "resolveFileWithLocal() file not found. Filename: " + filename);
            return ResultCode.Failed.ordinal();
        }

        final ConflictType conflictType = file.getConflictType();
        if (conflictType == ConflictType.None) {
            Log.e("GoogleCloudDevice", "resolveFileWithLocal() file not in conflict state. Filename: " + filename);
            return ResultCode.Failed.ordinal();
        }

        file.markResolvedLocal();
        session.saveToPreferences();
        return ResultCode.None.ordinal();
    }

    /**
     * Keeps the remote version: the local data is deleted and the record becomes remote-only, so
     * the next readFile downloads it. The remote description is returned for display.
     */
    public String resolveFileWithRemote(String filename, int sessionId, int[] errorCode) {
        CloudSession session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "Session not exist");
            errorCode[0] = ResultCode.Failed.ordinal();
            return "";
        }

        CloudFile file = session.findOrCreateFile(filename, false);
        if (file == null) {
            Log.e("GoogleCloudDevice", "resolveFileWithRemote() file not found. Filename: " + filename);
            errorCode[0] = ResultCode.Failed.ordinal();
            return "";
        }

        final ConflictType conflictType = file.getConflictType();
        if (conflictType == ConflictType.None) {
            Log.e("GoogleCloudDevice", "resolveFileWithRemote() file not in conflict state. Filename: " + filename);
            errorCode[0] = ResultCode.Failed.ordinal();
            return "";
        }

        String remoteDescription = file.remoteDescription;
        file.reset();
        session.saveToPreferences();
        errorCode[0] = ResultCode.None.ordinal();

        return remoteDescription;
    }

    /**
     * Must be called regularly; it always returns true.
     */
    public boolean update(final float deltaTime) {
        // Detect changes in the signed-in status or the signed-in account
        final boolean signedIn = this.host.isSignedIn();
        final boolean accountChanged = account != this.host.getSignedInAccount();
        if (lastOnline != signedIn || accountChanged) {
            lastOnline = signedIn;
            account = this.host.getSignedInAccount();
            // Signing out or switching accounts drops remote knowledge and interrupts registered
            // operations, whose late results are then discarded by the service comparison.
            if (!signedIn || accountChanged) {
                resetSessions();

                // Interrupt all running operations
                synchronized (operationThreads) {
                    for (final Thread thread : operationThreads.values()) {
                        thread.interrupt();
                    }
                }
            }

            if (signedIn) {
                // The service is rebuilt on each change while signed in, so events from the
                // previous instance become stale.
                startCloudService();

                // Reset the retry intervals so that pending uploads start soon
                for (CloudSession session: sessions) {
                    for (CloudFile file: session.files) {
                        file.retryInterval = DefaultSyncInterval;
                        // min keeps a countdown that is already shorter, such as a fresh 1.5.
                        file.uploadCountdown = Math.min(file.uploadCountdown, file.retryInterval);
                    }
                }
            }
        }

        // Dispatch one pending event
        CloudEvent event = pollEvent();
        if (event != null) {
            event.dispatch(this);
        }

        // Start uploading pending files
        if (isCloudAvailable() && hasNetwork()) {
            for (CloudSession session: sessions) {
                for (CloudFile file: session.files) {
                    // An upload needs unuploaded local data, no upload in flight and no conflict,
                    // because conflicted files wait for a resolve call.
                    if (file.dirty &&
                            file.uploadThread == null &&
                            file.saved &&
                            file.getConflictType() == ConflictType.None) {
                        // Example: deltaTime 16 subtracts 0.016, so the initial 1.5 runs out after
                        // about 94 calls.
                        file.uploadCountdown -= deltaTime * 0.001f;
                        // Uploads wait while any metadata or download operation is registered; the
                        // countdown keeps running meanwhile.
                        if (file.uploadCountdown <= 0.0f && operationThreads.isEmpty()) {
                            // Marks that the current data is being uploaded; a write during the
                            // upload clears it again, so the finished upload will not clear dirty.
                            file.synced = true;

                            final String filename = file.fileName;
                            final String description = file.description;
                            final String etag = file.etag;
                            // Without known remote metadata, uploadFile takes the new-file path.
                            final String remoteId = file.remoteKnown ? file.remoteId : null;

                            final byte[] data = file.readLocalData();
                            // If the local data cannot be read, only the backoff grows and no
                            // thread starts.
                            if (data == null) {
                                file.retryInterval = Math.min(file.retryInterval * 2.0f, MaxSyncInterval);
                            } else {
                                final V0.a_2 driveService = this.driveService;
                                file.uploadThread = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        uploadFile(driveService, session, filename, remoteId, description, data, etag);
                                    }
                                });
                                file.uploadThread.start();
                            }
                            file.uploadCountdown = file.retryInterval;
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * The local write happens at once; the upload is started later by update.
     */
    public int writeFile(String filename, String description, byte[] data, int dataSize, int sessionId) {
        CloudSession session = findSession(sessionId);
        if (session == null) {
            Log.e("GoogleCloudDevice", "Session not exist");
            return ResultCode.Failed.ordinal();
        }

        CloudFile file = session.findOrCreateFile(filename, true);

        if (file.writeLocalData(description, data, dataSize) == false) {
            // Failed to write now. If this is a completely new local file with no remote counterpart,
            // remove the local record
            if (file.saved == false && file.remoteKnown == false) {
                file.reset();
                session.files.remove(file);
            }
            return ResultCode.Failed.ordinal();
        }

        // If no upload is running and the retry interval is at its default, start the upload soon
        if (file.uploadThread == null && file.retryInterval == DefaultSyncInterval) {
            file.uploadCountdown = Math.min(file.uploadCountdown, 0.75f);
        }

        session.saveToPreferences();

        return ResultCode.None.ordinal();
    }
}
