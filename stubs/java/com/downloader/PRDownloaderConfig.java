// Stand-in for the downloader library PRDownloader (com.downloader), which is not served here.
// The stand-in keeps no download database: a download always starts from the beginning.
package com.downloader;

public class PRDownloaderConfig {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setDatabaseEnabled(boolean databaseEnabled) {
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig();
        }
    }
}
