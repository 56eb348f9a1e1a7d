package com.android.hbs.beibouchat.nohttp;

/**
 * Listener for result.
 * <p>
 */
public interface HttpListener<T> {

    /**
     * Successful callback.
     */
    void onSucceed(int what, String result);

    /**
     * Failing callback.
     */
    void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis);
}
