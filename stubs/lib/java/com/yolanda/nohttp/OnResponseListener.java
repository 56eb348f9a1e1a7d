package com.yolanda.nohttp;

/**
 * Stand-in for the unavailable NoHttp library, written from the app's calls: receives the outcome of
 * a request on the main thread, in the order onStart, then onSucceed or onFailed, then onFinish.
 */
public interface OnResponseListener<T> {

	void onStart(int what);

	void onSucceed(int what, Response<T> response);

	/**
	 * @param exception    never null: the IOException met, or one naming the HTTP status.
	 * @param responseCode the HTTP status, or 0 when no response came.
	 */
	void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis);

	void onFinish(int what);
}
