package com.blogspot.melvarex.radarauto.utils;

import android.content.Context;
import android.util.Log;

import com.blogspot.melvarex.radarauto.fragments.SettingsFragment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Debug traces written to the app's files dir while the debug_detection setting is on.
 */
public class Debug {

    private static String TAG = "Debug";

    private static boolean isEnabled(Context context) {
        return context != null && SettingsFragment.isDebugDetectionEnabled(context);
    }

    /**
     * Appends a dated line to the given file. A null context writes nothing.
     */
    public static void saveLog(Context context, String file, String text) {
        if (!isEnabled(context)) {
            return;
        }
        try {
            FileWriter writer = new FileWriter(new File(context.getFilesDir(), file), true);
            writer.write(new Date() + ": " + text + "\n");
            writer.close();
        } catch (IOException e) {
            Log.e(TAG, "saveLog " + file, e);
        }
    }

    /**
     * Saves the process's logcat to a file.
     */
    public static void dumpLogcat(Context context) {
        if (!isEnabled(context)) {
            return;
        }
        File file = new File(context.getFilesDir(), "logcat_" + System.currentTimeMillis() + ".txt");
        try {
            Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-f", file.getPath()}).waitFor();
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "dumpLogcat", e);
        }
    }
}
