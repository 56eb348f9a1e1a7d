package com.yolanda.nohttp.download;

import com.yolanda.nohttp.Headers;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: hears how a download
 * goes, on the main thread.
 */
public interface DownloadListener {

	void onDownloadError(int what, Exception exception);

	/**
	 * @param isResume        false: a download starts the file anew.
	 * @param rangeSize       0, as no download resumes.
	 * @param responseHeaders the response's header fields.
	 * @param allCount        the whole file's size in bytes, or 0 when the server does not tell.
	 */
	void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

	/**
	 * @param progress  the percent of the file that is there, 0 to 100.
	 * @param fileCount the whole file's size in bytes, or 0 when the server does not tell.
	 */
	void onProgress(int what, int progress, long fileCount);

	void onFinish(int what, String filePath);

	void onCancel(int what);
}
