/* Stand-in for React Native (the host of the native modules; its AAR cannot run on the JVM). */
package com.facebook.react;

import android.view.View;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager<? extends View, ? extends ReactShadowNode<?>>> createViewManagers(
            ReactApplicationContext reactContext);
}
