/*
 * Helpers for the game's downloads: they choose the folder the game writes under, read a text file
 * whole, keep one status per download in a properties file there, format byte counts and extract
 * zips. The two status methods share that file through loadDownloadIds and are synchronized on the
 * class, so one save's read, change and rewrite of the file can't interleave with another call.
 */
package com.pelvidor.release;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
    // Keeps the status of each download, by number and version, under the root folder.
    private static final String DOWNLOAD_IDS_FILE = "download_ids.properties";

    /**
     * The folder the game keeps its files in: the app's external files folder when external
     * storage is mounted, else its internal one.
     */
    public static String getRootDirPath(Context context) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File external = context.getExternalFilesDir(null);
            // getExternalFilesDir can still give null when shared storage isn't ready, and then
            // the internal folder is used.
            if (external != null) {
                return external.getAbsolutePath();
            }
        }
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * The file's text, or the literal "" when it can't be read.
     */
    public static String getFileContent(String dirPath, String fileName) {
        try {
            // Reads the whole file into memory as UTF-8; a missing file also gives "", the same as
            // an empty one.
            return new String(Files.readAllBytes(new File(dirPath, fileName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The status saved for download number id at version, "" when none is.
     */
    public static synchronized String getDownloadId(String dirPath, int id, String version) {
        // The key joins both parts, so id 2 at version "1" is "2@1", and each version keeps its
        // own status.
        return loadDownloadIds(dirPath).getProperty(id + "@" + version, "");
    }

    public static synchronized void saveDownloadId(String dirPath, int id, String version, String status) throws IOException {
        // All saved entries are loaded first because store rewrites the whole file.
        Properties ids = loadDownloadIds(dirPath);
        ids.setProperty(id + "@" + version, status);
        // Opening truncates the file; an IOException, as when dirPath doesn't exist, goes to the
        // caller.
        try (OutputStream out = new FileOutputStream(new File(dirPath, DOWNLOAD_IDS_FILE))) {
            ids.store(out, null);
        }
    }

    private static Properties loadDownloadIds(String dirPath) {
        Properties ids = new Properties();
        try (InputStream in = new FileInputStream(new File(dirPath, DOWNLOAD_IDS_FILE))) {
            ids.load(in);
        } catch (IOException e) {
            // None saved yet.
        }
        return ids;
    }

    /**
     * For example 1572864 of 3145728 bytes gives "1.50 MB / 3.00 MB".
     */
    public static String getProgressDisplayLine(long currentBytes, long totalBytes) {
        // Locale.US keeps a dot as the decimal point whatever the device language.
        return String.format(Locale.US, "%.2f MB / %.2f MB", currentBytes / 1048576.0, totalBytes / 1048576.0);
    }

    /**
     * Extracts every entry of the zip under destDir, making the folders it needs.
     */
    public static void unzip(String zipPath, String destDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Folders are made for each file too, since a zip needn't list them; sound/hit.txt
                // makes destDir/sound.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    // transferTo stops at the end of the current entry; a cut-off zip throws here
                    // and leaves the earlier files written.
                    zip.transferTo(out);
                }
            }
        }
    }
}
