/*
 * Registers one native module with React Native and no view managers. Each createNativeModules
 * call wraps the bridge context it is given in a new BrotherPrintModule.
 */
package com.mideto.uniblu;

import android.view.View;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** Hands BrotherPrintModule to React Native, exposed to JS as "BrotherPrintModule". */
public class BrotherPrintPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new BrotherPrintModule(reactContext));
    }

    @Override
    public List<ViewManager<? extends View, ? extends ReactShadowNode<?>>> createViewManagers(
            ReactApplicationContext reactContext) {
        // No view managers, so this package adds no native UI components to React.
        return Collections.emptyList();
    }
}
