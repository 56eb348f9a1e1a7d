/*
 * Sends the app's HTTP requests through one shared NoHttp queue, and holds most of them back while
 * a background re-login runs. add() wraps each request in an HttpResponseListener under a
 * generated key. It then sends the request at once, or parks it in requests when requestStatus is
 * nonzero. When a reply shows the session has expired, the listener parks itself again and calls
 * login(). On success login() resets the status to 0 and flushes the parked requests in insertion
 * order through sendRequest().
 */
package com.android.hbs.beibouchat.nohttp;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.android.hbs.beibouchat.global.Global;
import com.android.hbs.beibouchat.global.GlobalConstant;
import com.android.hbs.beibouchat.im.activity.LoginActivity;
import com.android.hbs.beibouchat.my.model.UserInfo;
import com.android.hbs.beibouchat.utils.GenerateMessageIDUtil;
import com.yolanda.cache.CacheManager;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.RequestMethod;
import com.yolanda.nohttp.RequestQueue;
import com.yolanda.nohttp.download.DownloadQueue;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request manager.
 * <p>
 */
public class CallServer {
    private static CallServer callServer;

    private RequestQueue requestQueue;

    private static DownloadQueue downloadQueue;

    /**
     * The last non-null context passed to add(). login() uses it for the telephony service, the
     * wait dialog and for starting LoginActivity, so add() must have run with a context before
     * login() is called.
     */
    private Context context;

    /**
     * 0 means add() sends requests straight away, and any other value parks them. login() sets 1,
     * HttpResponseListener sets 2 just before it calls login(), and a successful or failed login
     * resets the value to 0.
     */
    private int requestStatus = 0;

    /**
     * Sends every parked request in insertion order, because requests is a LinkedHashMap. It then
     * clears the map so that nothing is sent twice.
     */
    public void sendRequest() {
        if (requests != null) {
            for (String key : requests.keySet()) {
                requestQueue.add(requests.get(key).getWhat(), requests.get(key).getRequest(), requests.get(key).getHttpResponseListener());
            }
            requests.clear();
        }
    }

    public void addRequest(String key, Request request) {
        if (requests == null) {
            requests = new LinkedHashMap<String, Request>();
        }
        requests.put(key, request);
    }

    public void removeRequests(String key) {
        if (requests != null) {
            requests.remove(key);
        }
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }

    /**
     * Parked requests, keyed by the id generated in add(). HttpResponseListener removes entries
     * and re-adds them under that same key.
     */
    private Map<String, Request> requests = new LinkedHashMap<>();

    /**
     * Instance object.
     */
    public static synchronized CallServer getRequestInstance() {
        if (callServer == null) {
            callServer = new CallServer();
        }
        return callServer;
    }

    /**
     * @return the shared download queue.
     */
    public static DownloadQueue getDownloadInstance() {
        if (downloadQueue == null)
            downloadQueue = NoHttp.newDownloadQueue();
        return downloadQueue;
    }

    /**
     * Add a request to the request queue.
     *
     * @param context         context.
     * @param what            request id.
     * @param request         request object.
     * @param callback        result listener.
     * @param canCancel       whether can be cancel.
     * @param isLoading       whether show the loading layout,for this request.
     * @param <T>resolve type.
     */
    public <T> void add(Context context, int what, com.yolanda.nohttp.Request<T> request, HttpListener<T> callback, boolean canCancel, boolean isLoading) {
        // A null context leaves the stored one in place, so login() keeps the last context it was
        // given.
        if (context != null) {
            this.context = context;
        }
        String key = GenerateMessageIDUtil.codeGenerate();
        // Whats 9888 and 8888 always bypass parking, even during a login, so a login request is
        // never held behind itself. HttpResponseListener also reports a 1111 reply for these whats
        // to the callback instead of retrying.
        if (what == 9888 || what == 8888) {
            requestQueue.add(what, request, new HttpResponseListener<T>(context, request, callback, canCancel, isLoading, key));
        } else {
            Request<T> requestHolder = new Request<T>();
            requestHolder.setWhat(what);
            requestHolder.setRequest(request);
            requestHolder.setHttpResponseListener(new HttpResponseListener<T>(context, request, callback, canCancel, isLoading, key));
            // Example: while requestStatus is 1, a call with what 5 is stored under its key and is
            // sent only when sendRequest() runs after the login succeeds.
            if (requestStatus == 0) {
                // Add the request to the request queue.
                requestQueue.add(requestHolder.getWhat(), requestHolder.getRequest(), requestHolder.getHttpResponseListener());
            } else {
                addRequest(key, requestHolder);
            }
        }
    }

    /**
     * Replays the cached phone number and login token. The status is set to 1 first so that
     * requests added in the meantime are parked.
     */
    public void login() {
        setRequestStatus(1);
        CacheManager cmanager = new CacheManager();
        String value = cmanager.get(GlobalConstant.LOGIN_USER_INFO, null);
        if (value != null) {// localValue user info is not empty;
            final UserInfo userinfo = JSON.parseObject(value, UserInfo.class);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            com.yolanda.nohttp.Request<String> request = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/login", RequestMethod.POST);
            request.add("phone", userinfo.getPhone());
            request.add("deviceId", tm.getDeviceId());
            request.add("loginToken", userinfo.getLoginToken());
            request.add("platfrom", "android");
            // Sent with what 8888, so it skips parking. HttpResponseListener resets the status on
            // a 0000 reply and passes a 1111 reply to onFailed with responseCode 8888.
            requestQueue.add(8888, request, new HttpResponseListener<String>(context, request, new HttpListener<String>() {
                @Override
                public void onSucceed(int what, String result) {
                    // The status is reset before the flush, so requests added after sendRequest()
                    // has emptied the map are sent directly instead of being stranded.
                    setRequestStatus(0);
                    sendRequest();
                    // result is the reply's Result text. It becomes the new user info and is
                    // cached under LOGIN_USER_INFO so the next login() replays the fresh token.
                    UserInfo userinfo = JSON.parseObject(result, UserInfo.class);
                    Global.getInstance().setUserInfo(userinfo);
                    Global.getInstance().setIsLogin(true);
                    Global.loginUserPhone = userinfo.getPhone();
                    CacheManager cmanager = new CacheManager();
                    cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null, result);
                }

                @Override
                public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
                    // responseCode 8888 is what HttpResponseListener passes when this login gets
                    // status 1111, so the user is sent to LoginActivity.
                    if (responseCode == 8888) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                    // Resetting the status lets later add() calls send directly. Parked entries
                    // stay in the map until a later successful login flushes them.
                    setRequestStatus(0);
                }

            }, true, true, "1"));

        } else {
            setRequestStatus(0);
        }
    }

    /**
     * Login again.
     */
    private <T> void login(final Context context, final int what, final com.yolanda.nohttp.Request<T> originalRequest, final HttpListener<T> callback, final boolean canCancel, final boolean isLoading) {
        // A re-login variant that, on success, resends one given request with its original
        // listener settings instead of flushing the parked map. It leaves requestStatus unchanged.
        CacheManager cmanager = new CacheManager();
        String value = cmanager.get(GlobalConstant.LOGIN_USER_INFO, null);
        if (value != null) {// localValue user info is not empty;
            final UserInfo userinfo = JSON.parseObject(value, UserInfo.class);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            com.yolanda.nohttp.Request<String> request = NoHttp.createStringRequest("http://api.example:10009/dipper/api/v1/login", RequestMethod.POST);
            request.add("phone", userinfo.getPhone());
            request.add("deviceId", tm.getDeviceId());
            request.add("loginToken", userinfo.getLoginToken());
            request.add("platfrom", "android");
            requestQueue.add(1, request, new HttpResponseListener<String>(context, request, new HttpListener<String>() {
                @Override
                public void onSucceed(int responseWhat, String result) {
                    UserInfo userinfo = JSON.parseObject(result, UserInfo.class);
                    Global.getInstance().setUserInfo(userinfo);
                    Global.getInstance().setIsLogin(true);
                    Global.loginUserPhone = userinfo.getPhone();
                    CacheManager cmanager = new CacheManager();
                    cmanager.creata(GlobalConstant.LOGIN_USER_INFO, null, result);
                    requestQueue.add(what, originalRequest, new HttpResponseListener<T>(context, originalRequest, callback, canCancel, isLoading, ""));
                }

                @Override
                public void onFailed(int what, String url, Object tag, Exception exception,
                                     int responseCode, long networkMillis) {
                    if (responseCode == 8888) {
                        Intent intent = new Intent(context, LoginActivity.class);
                        context.startActivity(intent);
                    }
                }
            }, true, true, "2"));
        }
    }

    /**
     * According to the tag cancel the task.
     *
     * @param sign tag.
     */
    public void cancelBySign(Object sign) {
        requestQueue.cancelBySign(sign);
    }

    /**
     * Cancel all tasks.
     */
    public void cancelAll() {
        requestQueue.cancelAll();
    }

    /**
     * Stop all tasks.
     */
    public void stopAll() {
        requestQueue.stop();
    }

    private CallServer() {
        requestQueue = NoHttp.newRequestQueue();
    }
}
