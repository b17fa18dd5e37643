/*
 * Logs each event name, with its map if any, at debug level under the given tag, then emits it to
 * JavaScript through the context's device event emitter. The name-only and exception overloads
 * both end in the map overload.
 */
package com.lorbetia.android;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends events to JS through the device event emitter, and logs each one under the tag.
 */
public class JSEventEmitter {

    private final ReactApplicationContext mContext;
    private final String mTag;

    public JSEventEmitter(ReactApplicationContext context, String tag) {
        mContext = context;
        mTag = tag;
    }

    public void sendEvent(String eventName) {
        // The cast selects the map overload, because a bare null would match both the Exception
        // and the WritableMap versions; JS then gets the event with a null body.
        sendEvent(eventName, (WritableMap) null);
    }

    /**
     * The exception reaches JS as {message}.
     */
    public void sendEvent(String eventName, Exception e) {
        WritableMap map = Arguments.createMap();
        map.putString("message", e.getMessage());
        sendEvent(eventName, map);
    }

    public void sendEvent(String eventName, WritableMap params) {
        Log.d(mTag, "event " + eventName + (params == null ? "" : " " + params));
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
