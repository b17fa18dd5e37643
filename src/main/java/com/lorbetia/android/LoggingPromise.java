package com.lorbetia.android;

import android.util.Log;

import com.facebook.react.bridge.Promise;

/**
 * Logs each settlement under the tag, then settles the promise that JS passed.
 */
public class LoggingPromise {

    private final Promise mPromise;
    private final String mTag;

    public LoggingPromise(Promise promise, String tag) {
        mPromise = promise;
        mTag = tag;
    }

    public void resolve(Object value) {
        Log.d(mTag, "resolve " + value);
        mPromise.resolve(value);
    }

    /**
     * The code reaches JS as both the error's code and its message.
     */
    public void reject(String code) {
        Log.w(mTag, "reject " + code);
        mPromise.reject(code, code);
    }

    public void reject(Exception e) {
        Log.w(mTag, "reject", e);
        mPromise.reject(e);
    }
}
