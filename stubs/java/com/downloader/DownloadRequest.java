// Stand-in for the downloader library PRDownloader (com.downloader), which is not served here.
// A request downloads url over HTTP into dirPath/fileName on a thread of its own and calls its
// listeners on the main thread, as the library does.
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadRequest {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final String url;
    private final File file;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnProgressListener onProgressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.file = new File(dirPath, fileName);
    }

    public DownloadRequest build() {
        return this;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public int start(OnDownloadListener listener) {
        // Ids here just count up per request; the library derives the id from url, folder and file
        // name.
        int id = NEXT_ID.incrementAndGet();
        new Thread(() -> run(listener), "PRDownloader " + id).start();
        return id;
    }

    private void run(OnDownloadListener listener) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            long totalBytes = connection.getContentLengthLong();
            file.getParentFile().mkdirs();
            if (onStartOrResumeListener != null) {
                mainHandler.post(onStartOrResumeListener::onStartOrResume);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long currentBytes = 0;
                for (int count; (count = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, count);
                    currentBytes += count;
                    if (onProgressListener != null) {
                        Progress progress = new Progress(currentBytes, totalBytes);
                        mainHandler.post(() -> onProgressListener.onProgress(progress));
                    }
                }
            }
            mainHandler.post(listener::onDownloadComplete);
        } catch (IOException e) {
            // The cause is dropped: this Error carries nothing, while the library's Error tells
            // server errors from connection errors.
            mainHandler.post(() -> listener.onError(new Error()));
        }
    }
}
