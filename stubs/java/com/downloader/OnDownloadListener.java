// Stand-in for the downloader library PRDownloader (com.downloader), which is not served here.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
