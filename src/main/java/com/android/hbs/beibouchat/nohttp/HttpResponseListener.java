/*
 * Passes NoHttp response events on to an HttpListener, shows a wait dialog while requests run, and
 * unwraps the server's reply envelope. Each body is parsed into a DataModel, and its status
 * decides the outcome. 0000 passes the Result text to onSucceed. 1111 parks the request back into
 * CallServer under this listener's key and starts a re-login. Any other status goes to onFailed.
 * Transport errors skip parsing and go straight to the callback.
 */
package com.android.hbs.beibouchat.nohttp;

import android.content.Context;
import android.content.DialogInterface;

import com.alibaba.fastjson.JSONObject;
import com.android.hbs.beibouchat.dialog.WaitDialog;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.model.DataModel;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.OnResponseListener;
import com.yolanda.nohttp.Response;

import java.util.List;

/**
 * Network request to monitor
 * <p>
 */
public class HttpResponseListener<T> implements OnResponseListener<T> {
    /**
     * Request
     */
    private com.yolanda.nohttp.Request<?> mRequest;
    /**
     * Number of requests still outstanding. onFinish decrements it and the dialog closes at zero.
     * Example: the list constructor with three requests sets 3, so the dialog closes after the
     * third finish.
     */
    int requestsNumber = 1;
    /**
     * Dialog box
     */
    private WaitDialog mWaitDialog;

    /**
     * HttpListener callback
     */
    private HttpListener<T> callback;

    /**
     * Whether the dialog box is shown
     */
    private boolean isLoading;
    /**
     * Multiple requests
     */
    private List<com.yolanda.nohttp.Request<T>> mRequests;
    /**
     * Key under which CallServer parks this request. It is used to drop the entry on a final
     * result and to re-park the request on 1111.
     */
    private String key;

    /**
     * @param context        Context
     * @param request        Request
     * @param httpCallback   Callback
     * @param canCancel      Is the dialog box cancelled
     * @param isLoading      Whether the dialog box is shown
     */
    public HttpResponseListener(Context context, com.yolanda.nohttp.Request<?> request, HttpListener<T> httpCallback, boolean canCancel, boolean isLoading, String key) {
        this.key=key;
        this.mRequest = request;
        if (context != null && isLoading) {
            this.mWaitDialog = new WaitDialog(context, "正在请求，请稍候…");
            this.mWaitDialog.setCancelable(canCancel);
            // Cancelling the dialog with the back button cancels the request it was built for.
            this.mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mRequest.cancel(true);
                }
            });
        }
        this.callback = httpCallback;
        this.isLoading = isLoading;
    }

    /**
     * @param context Context
     * @param requests Request multiple
     * @param httpCallback Callback
     * @param canCancel Whether the dialog box is cancelled
     */
    public HttpResponseListener(Context context, List<com.yolanda.nohttp.Request<T>> requests, HttpListener<T> httpCallback, boolean canCancel, boolean isLoading) {
        // requests must not be null. An empty list sets the count to 0, so the first finish
        // already dismisses the dialog.
        requestsNumber=requests.size();
        this.mRequests = requests;
        if (context != null && isLoading) {
            /**
             * Create a dialog box
             */
            this.mWaitDialog = new WaitDialog(context, "正在请求，请稍候…");
            this.mWaitDialog.setCancelable(canCancel);
            this.mWaitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    for (com.yolanda.nohttp.Request<T> request : mRequests) {
                        request.cancel(true);
                    }
                }
            });
        }

        /**
         * Callback object
         */
        this.callback = httpCallback;
        this.isLoading = isLoading;
    }

    /**
     * Started request
     */
    @Override
    public void onStart(int what) {
        // The isShowing check stops several start events on a shared listener from showing the
        // dialog twice.
        if (isLoading && mWaitDialog != null && !mWaitDialog.isShowing()) {
            mWaitDialog.show();
        }
    }

    @Override
    public void onFinish(int what) {
        // A listener re-parked after 1111 finishes again when it is resent. The count then drops
        // below zero, which still meets the check.
        requestsNumber--;
        if (requestsNumber <= 0) {
            if (isLoading && mWaitDialog != null && mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
        }
    }

    @Override
    public void onSucceed(int what, Response<T> response) {
        // The cast assumes a string body, so this listener fits only string requests.
        String data = (String) response.get();
        Logger.d(data);
        DataModel dataModel;
        // A reply for imageRequestWhat is a bare JSON object, so a success envelope is built
        // around its Result field.
        if (what == GlobalConstant.imageRequestWhat) {
            dataModel = new DataModel();
            JSONObject dataobj = (JSONObject) JSONObject.parse(data);
            dataModel.setStatus("0000");
            dataModel.setResult(dataobj.getString("Result"));
        } else {
            dataModel = JSONObject.parseObject(data, DataModel.class);
        }
        if (dataModel.getStatus().equals("0000")) {

            if (what == 8888) {
                CallServer.getRequestInstance().setRequestStatus(0);
            }
            if (callback != null) {
                // The parked entry is dropped before the callback, so a later flush cannot resend
                // a request that has already succeeded.
                CallServer.getRequestInstance().removeRequests(key);
                callback.onSucceed(what, dataModel.getResult());
            }
        } else if (dataModel.getStatus().equals("1111")) {
            // A login-type request cannot be retried by logging in again. It is reported with
            // responseCode 8888, which CallServer.login() turns into a LoginActivity launch.
            if (what == 8888 || what == 9888) {
                if (callback != null) {
                    callback.onFailed(what, null, null, new Exception(dataModel.getResult()), 8888, 0);
                }
            } else {
                // This same listener is parked with the original request, so the caller's callback
                // and dialog settings still apply after the flush.
                Request request = new Request();
                request.setWhat(what);
                request.setRequest(mRequest);
                request.setHttpResponseListener(this);
                CallServer.getRequestInstance().addRequest(key, request);
                // Only the first expired reply starts a login; later ones arriving while the
                // status is 1 are just parked. The status is set to 2 first, but login() replaces
                // it with 1 at once.
                if (CallServer.getRequestInstance().getRequestStatus() != 1) {
                    CallServer.getRequestInstance().setRequestStatus(2);
                    CallServer.getRequestInstance().login();
                }
            }
        } else {
            CallServer.getRequestInstance().removeRequests(key);
            if (callback != null) {
                callback.onFailed(what, null, null, new Exception(dataModel.getResult()), 9999, 0);//9999--Request data is wrong, such as status inconsistent

            }
        }
    }

    /**
     * Callback request fails.
     * Error message, such as time out or network exception.
     */
    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        /**
         * Log information
         */
        Logger.e("错误：" + exception.getMessage());

        /**
         * Notify the callback
         */
        if (callback != null)
            callback.onFailed(what, url, tag, exception, responseCode, networkMillis);
    }
}
