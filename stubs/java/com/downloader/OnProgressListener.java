// Stand-in for the downloader library PRDownloader (com.downloader), which is not served here.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
