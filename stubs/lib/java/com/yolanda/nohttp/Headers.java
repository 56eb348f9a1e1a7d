package com.yolanda.nohttp;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: the header fields of a
 * download's answer, as DownloadListener.onStart hands them on; the app reads none of them.
 */
public class Headers {
}
