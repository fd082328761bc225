package app.util;

import android.app.Application;
import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Objects;

/**
 * Determines the process name of the currently running app.
 */
public class ProcessNameUtils {
    private static String cachedProcessName;
    private static int cachedPid;

    /**
     * Retrieves the process name. Gets the process name from
     * {@code Application.getProcessName} if possible, otherwise falls back
     * on reading from the {@code cmdline} file. The result is cached.
     */
    public static String getProcessName() {
        // Only a non-null result is effectively cached. If the lookup yields null, the next call
        // tries again.
        if (cachedProcessName == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cachedProcessName = Application.getProcessName();
            } else {
                // Get and cache our PID.
                int pid = cachedPid;
                // 0 marks the PID as not yet read.
                if (pid == 0) {
                    pid = android.os.Process.myPid();
                    cachedPid = pid;
                }

                String processName = null;
                // The /proc path is built only from a positive PID. Otherwise the name stays null.
                if (pid > 0) {
                    // Read the process name from the cmdline file of this process.
                    String path = "/proc/" + pid + "/cmdline";
                    BufferedReader reader = null;
                    try {
                        // Allow the disk read while opening the file.
                        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
                        try {
                            reader = new BufferedReader(new FileReader(path));
                        } finally {
                            StrictMode.setThreadPolicy(oldPolicy);
                        }

                        String line = reader.readLine();
                        Objects.requireNonNull(line);
                        // trim drops every character up to U+0020, which includes the NUL bytes
                        // that terminate entries in cmdline.
                        processName = line.trim();
                    } catch (IOException ex) {
                        // Do nothing.
                    } finally {
                        // reader is still null if the open failed. The close runs on every path.
                        IoUtils.closeQuietly(reader);
                    }
                }

                cachedProcessName = processName;

            }
        }
        return cachedProcessName;
    }
}
