/*
 * Static storage and download-text helpers with no shared state. getCacheDirectory prefers the
 * external cache made by getExternalCacheDir and falls back to internal storage, getSaveFilePath
 * builds on it, and doesFileExist checks the path from generateSaveFileName. The three download
 * progress methods return an empty string when total is zero.
 */
package com.ik.quranlib;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Helpers {

    /**
     * Example: 100 free blocks of 4096 bytes give (100 - 4) * 4096 = 393216 bytes.
     */
    public static long getAvailableBytes(File root) {
        final StatFs stat = new StatFs(root.getPath());
        // put a bit of margin (in case creating the file grows the system by a
        // few blocks)
        long availableBlocks = (long) stat.getAvailableBlocks() - 4;
        return stat.getBlockSize() * availableBlocks;
    }

    /**
     * Does a very basic filename validity check
     */
    public static boolean isFilenameValid(String filename) {
        // replaceFirst collapses only the first run of slashes, so "//sdcard/a" becomes
        // "/sdcard/a"; the name passes only if it then starts with the download cache or external
        // storage path.
        filename = filename.replaceFirst("/+", "/"); // normalize leading
                                                     // slashes
        return filename.startsWith(Environment.getDownloadCacheDirectory().toString()) ||
                filename.startsWith(Environment.getExternalStorageDirectory().toString());
    }

    /**
     * Only an exception is logged; the boolean result of delete() is not passed on to the caller.
     */
    static void deleteFile(String fileName) {
        try {
            new File(fileName).delete();
        } catch (Exception e) {
            Log.w("file: '" + fileName + "' couldn't be deleted", e);
        }
    }

    public static String getDownloadProgressString(long downloaded, long total) {
        if (total == 0)
            return "";
        // Sizes are divided by 1048576 (2^20) and shown with two decimals: 5242880 of 10485760
        // gives "5.00MB /10.00MB".
        return (new StringBuilder()).append(
                String.format("%.2f", downloaded / 1048576f)).append("MB /")
                .append(String.format("%.2f", total / 1048576f))
                .append("MB").toString();
    }

    public static String getDownloadProgressStringNotification(long downloaded, long total) {
        if (total == 0)
            return "";
        return getDownloadProgressString(downloaded, total) + " ("
                + getDownloadProgressPercent(downloaded, total) + ")";
    }

    public static String getDownloadProgressPercent(long downloaded, long total) {
        if (total == 0)
            return "";
        // Multiplying first keeps the percentage; integer division truncates, so 1 of 3 gives
        // "33%".
        return (new StringBuilder()).append(Long.toString(downloaded * 100 / total)).append("%")
                .toString();
    }

    public static String getSpeedString(float bytesPerMillisecond) {
        // Bytes per millisecond times 1000 over 1024 gives KB per second: 1.024 gives "1.00".
        return String.format("%.2f", bytesPerMillisecond * 1000 / 1024f);
    }

    public static String getTimeRemaining(long durationInMilliseconds) {
        SimpleDateFormat simpleDateFormat = null;
        // Over one hour, hours and minutes are shown, otherwise minutes and seconds: 5415000 ms
        // gives "01:30", 1815000 ms gives "30:15".
        if (durationInMilliseconds > 60 * 60 * 1000) {// more then hour
            simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {// less then hour
            simpleDateFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
        }
        // The duration is formatted as a Date in the default time zone, so that zone's raw offset
        // is subtracted to make the printed time equal the duration.
        return simpleDateFormat.format(new Date(durationInMilliseconds
                - TimeZone.getDefault().getRawOffset()));
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        // For a main file with version 12 this gives "main.12.<package>.obb".
        String str = (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName()
                + ".obb";
        Log.e("cache", "getExpansionAPKFileName = " + (mainFile ? "main." : "patch.") + versionCode
                + "." + c.getPackageName() + ".obb");
        return str;
    }

    public static String generateSaveFileName(Context c, String fileName) {

        // Always the internal cache: <cache>/mp3/<fileName>.
        String path = new File(c.getCacheDir().getAbsolutePath()).toString() + "/mp3"
                + File.separator + fileName;
        Log.e("cache", "generateSaveFileName path = " + path);
        return path;
    }

    public static String getSaveFilePath(Context c) {
        // Uses getCacheDirectory with external preferred, so with external storage mounted this
        // folder can differ from the one generateSaveFileName uses.
        String path = getCacheDirectory(c, true) + "/mp3";
        Log.e("cache", "getSaveFilePath path = " + path);
        return path;
    }

    /**
     * True only if the cached mp3 exists with exactly fileSize bytes; a file of another length is
     * deleted when deleteAnyway is set, and false is returned in that case too.
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize,
            boolean deleteAnyway) {
        String fileForNewFile = generateSaveFileName(c, fileName);
        File targetFile = new File(fileForNewFile);
        if (targetFile.exists()) {
            long fileLen = targetFile.length();
            if (fileLen == fileSize)
                return true;
            else if (deleteAnyway) {
                targetFile.delete();
            }
        }
        return false;
    }

    public static File getCacheDirectory(Context context, boolean preferExternal) {
        File appCacheDir = null;
        String externalStorageState = "";
        // A failure reading the storage state counts as not mounted, which leads to the internal
        // cache.
        try {
        	externalStorageState = Environment.getExternalStorageState();
        } catch (NullPointerException e) {
        	externalStorageState = "";
        } catch (IncompatibleClassChangeError e) {
        	externalStorageState = "";
        }
        if (preferExternal && "mounted".equals(externalStorageState)) {
            appCacheDir = getExternalCacheDir(context);
        }
        if (appCacheDir == null) {
            appCacheDir = context.getCacheDir();
        }
        if (appCacheDir == null) {
            String cacheDirPath = "/data/data/" + context.getPackageName() + "/cache/";
            Log.w("getCacheDirectory", String.format("Can't define system cache directory! '%s' will be used.", cacheDirPath));
            appCacheDir = new File(cacheDirPath);
        }
        return appCacheDir;
    }
    
    /**
     * Returns <external storage>/Android/data/<package>/cache, or null if it can't be created so
     * that getCacheDirectory falls back.
     */
    private static File getExternalCacheDir(Context context) {
        File dataDir = new File(new File(Environment.getExternalStorageDirectory(), "Android"), "data");
        File appCacheDir = new File(new File(dataDir, context.getPackageName()), "cache");
        if (!appCacheDir.exists()) {
            if (!appCacheDir.mkdirs()) {
                Log.w("getExternalCacheDir",  "Unable to create external cache directory");
                return null;
            }
            try {
                // A .nomedia file keeps media scanners from indexing the cached files; if it can't
                // be made, the directory is still returned.
                new File(appCacheDir, ".nomedia").createNewFile();
            } catch (IOException e) {
                Log.i("getExternalCacheDir", "Can't create \".nomedia\" file in application external cache directory");
            }
        }
        return appCacheDir;
    }
    
    
}
