// Stand-in for the downloader library PRDownloader (com.downloader), which is not served here.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
