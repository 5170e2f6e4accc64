/* Stand-in for React Native (the host of the native modules; its AAR cannot run on the JVM). */
package com.facebook.react.uimanager;

import android.view.View;

/** Makes and drops the native views that JavaScript places under {@link #getName()}. */
public abstract class ViewManager<T extends View, C extends ReactShadowNode<?>> {
    public abstract String getName();

    protected abstract T createViewInstance(ThemedReactContext reactContext);

    /** What React Native calls when JavaScript mounts a view of this kind. */
    public T createView(ThemedReactContext reactContext) {
        // Here this only calls createViewInstance; React Native's createView also adds the
        // manager's event emitters.
        return createViewInstance(reactContext);
    }

    public void onDropViewInstance(T view) { }
}
