/*
 * Holds the process-wide Application object, a few flags that screens share, one background
 * thread, and helpers that read and write small text files in the root of shared external storage.
 * onCreate stores the instance that getInstance returns, so getInstance gives null until then. The
 * device-id helpers build on the file helpers: writeUDIDToSDFile and readFileForUDID share one
 * hidden file name. UniqueDeviceId hashes a seed together with build fields instead of storing
 * anything. WorkManager takes its configuration from getWorkManagerConfiguration, which here is
 * the library default.
 */
package com.cyrilia;

import android.os.Build;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Application extends android.app.Application implements Configuration.Provider {

    /**
     * Public mutable statics that the screens read and set; they live as long as the process,
     * which is why Host resets the first two for every test.
     */
    public static boolean isOpenConnect = false;
    public static boolean isConnected = false;
    public static boolean isAdsShown = false;

    /**
     * Set only in onCreate and never cleared.
     */
    private static Application instance;

    // Key of the at-rest cipher that UserDefaults applies to the URLs and secrets it stores.
    public final String ssps = "at-rest-key-1";

    /**
     * There is one thread, so runnables passed to runInBackground run one at a time, in the order
     * they were submitted.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();

    public static Application getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public void runInBackground(Runnable runnable) {
        background.execute(runnable);
    }

    /** Writes the text to the named file on shared storage. */
    public static void writeToSD(String name, String text) {
        // The stream creates the file or truncates it. Any failure is printed and then swallowed,
        // so callers get no sign that the write failed.
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The text of the named file on shared storage, or null when there is none. */
    public static String readFromSD(String name) {
        try {
            // Reads the whole file at once. A missing file, or any other exception, gives null.
            return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** The device id is kept on shared storage, so that it outlives a reinstall. */
    public void writeUDIDToSDFile(String udid) {
        writeToSD(".cyrilia_udid", udid);
    }

    /** The stored device id, or null when there is none. */
    public String readFileForUDID() {
        String udid = readFromSD(".cyrilia_udid");
        // Trimming drops surrounding whitespace, such as a trailing newline, so it is not part of
        // the id.
        return udid == null ? null : udid.trim();
    }

    /** An id derived from the device's build fields, the same on every call on one device. */
    public String UniqueDeviceId(String seed) {
        String fields = seed + Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // nameUUIDFromBytes makes a name-based (MD5) UUID from the bytes, so one seed on one
        // device always gives the same string. A different seed gives a different id, and a null
        // seed is concatenated as the text "null".
        return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
