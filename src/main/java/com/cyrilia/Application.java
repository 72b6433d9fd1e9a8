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

    public static boolean isOpenConnect = false;
    public static boolean isConnected = false;
    public static boolean isAdsShown = false;

    private static Application instance;

    // Key of the at-rest cipher that UserDefaults applies to the URLs and secrets it stores.
    public final String ssps = "at-rest-key-1";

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

    /** The file on shared storage that keeps the device id across reinstalls. */
    private static File udidFile() {
        return new File(Environment.getExternalStorageDirectory(), ".cyrilia_udid");
    }

    public void writeUDIDToSDFile(String udid) {
        try (FileOutputStream out = new FileOutputStream(udidFile())) {
            out.write(udid.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The stored device id, or null when there is none. */
    public String readFileForUDID() {
        try {
            return new String(Files.readAllBytes(udidFile().toPath()), StandardCharsets.UTF_8).trim();
        } catch (Exception e) {
            return null;
        }
    }

    /** An id derived from the device's build fields, the same on every call on one device. */
    public String UniqueDeviceId(String seed) {
        String fields = seed + Build.BOARD + Build.BRAND + Build.DEVICE + Build.HARDWARE
                + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(fields.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
