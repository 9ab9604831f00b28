// Stand-in for the downloader library PRDownloader (com.downloader), which is not served here.
package com.downloader;

import android.content.Context;

public class PRDownloader {
    /**
     * Ignores its arguments here; the library keeps the config for later downloads.
     */
    public static void initialize(Context context, PRDownloaderConfig config) {
    }

    public static DownloadRequest download(String url, String dirPath, String fileName) {
        return new DownloadRequest(url, dirPath, fileName);
    }
}
