package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK (not served): a request the app sends to WeChat. */
public abstract class BaseReq {
}
