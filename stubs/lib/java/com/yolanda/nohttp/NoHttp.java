package com.yolanda.nohttp;

import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: creates requests and
 * the queues that run them.
 */
public final class NoHttp {

	private NoHttp() {
	}

	/**
	 * @return a request whose result is the response body read as UTF-8.
	 */
	public static Request<String> createStringRequest(String url, RequestMethod method) {
		return new StringRequest(url, method);
	}

	public static RequestQueue newRequestQueue() {
		return new RequestQueue();
	}

	public static DownloadQueue newDownloadQueue() {
		return new DownloadQueue();
	}

	/**
	 * A file already at fileFolder/fileName is written over; isRange and isDeleteOld are accepted as
	 * callers pass them (the file store the app downloads from sends whole files).
	 */
	public static DownloadRequest createDownloadRequest(String url, String fileFolder, String fileName, boolean isRange, boolean isDeleteOld) {
		return new DownloadRequest(url, fileFolder, fileName);
	}

	private static final class StringRequest extends Request<String> {

		StringRequest(String url, RequestMethod method) {
			super(url, method);
		}

		@Override
		String parse(String body) {
			return body;
		}
	}
}
