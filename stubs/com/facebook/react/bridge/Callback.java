/* Stand-in for React Native (the host of the native modules; its AAR cannot run on the JVM). */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
