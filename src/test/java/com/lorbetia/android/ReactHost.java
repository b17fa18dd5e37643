package com.lorbetia.android;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the React Native host, which needs React Native's native library and so cannot run
 * on a JVM: JavaScript's event emitter, the promises that JavaScript passes, and (as a Robolectric
 * shadow) the native maps. Each event and each settlement is recorded in order in the log.
 */
public class ReactHost extends BridgeReactContext {

    public final List<String> log = new ArrayList<>();

    public ReactHost(Context base) {
        super(base);
    }

    @Override
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // The device event emitter: emit(eventName, body).
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> log.add(args[1] == null ? (String) args[0] : args[0] + " " + args[1])));
    }

    /**
     * A promise that JS passes to the named call. Its settlement is logged as "call resolve value"
     * or "call reject code".
     */
    public Promise promise(String call) {
        return (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[]{Promise.class},
                (proxy, method, args) -> log.add(call + " " + method.getName() + " " + args[0]));
    }

    /**
     * React Native's Java-only maps in place of the native ones.
     */
    @Implements(Arguments.class)
    public static class ShadowArguments {

        @Implementation
        protected static WritableMap createMap() {
            return new JavaOnlyMap();
        }

        @Implementation
        protected static WritableArray createArray() {
            return new JavaOnlyArray();
        }
    }
}
