// Stand-in for the downloader library PRDownloader (com.downloader), which is not served here.
// A failed download: the server's answer was not 2xx, or the connection or the file failed.
package com.downloader;

/**
 * Empty here; the library's Error reports whether a server or a connection error occurred.
 */
public class Error {
}
