/* Stand-in for React Native (the host of the native modules; its AAR cannot run on the JVM). */
package com.facebook.react.uimanager;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

/** The context views are made in: the current activity's, beside the application's React context. */
public class ThemedReactContext extends ReactContext {
    public ThemedReactContext(ReactApplicationContext reactApplicationContext, Context base) {
        // The first argument is ignored, whereas React Native's ThemedReactContext delegates
        // getCurrentActivity to it.
        super(base);
    }
}
