/*
 * Bundles a NoHttp request with the what code and the listener it was queued with, so all three
 * travel together and the request can be queued again unchanged.
 */
package com.android.hbs.beibouchat.nohttp;

/**
 * A request CallServer keeps, with its request code and listener, so it can be sent again after
 * a re-login.
 */
public class Request<T> {

    /**
     * In NoHttp, what is handed back to every listener callback, which tells apart requests that
     * share one listener.
     */
    private int what;

    private com.yolanda.nohttp.Request<T> request;

    private HttpResponseListener<T> httpResponseListener;

    public int getWhat() {
        return what;
    }

    public void setWhat(int what) {
        this.what = what;
    }

    public com.yolanda.nohttp.Request<T> getRequest() {
        return request;
    }

    public void setRequest(com.yolanda.nohttp.Request<T> request) {
        this.request = request;
    }

    public HttpResponseListener<T> getHttpResponseListener() {
        return httpResponseListener;
    }

    public void setHttpResponseListener(HttpResponseListener<T> httpResponseListener) {
        this.httpResponseListener = httpResponseListener;
    }
}
