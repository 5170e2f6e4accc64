/*
 * Registers FiberInspectionModule as the only native module and BralaRenPreviewManager as the only
 * view manager when React Native builds this package; each call creates new instances, and the
 * module receives the context passed in.
 */
package com.mideto.uniblu.bralaren

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class FiberInspectionPackage : ReactPackage {
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
      listOf(FiberInspectionModule(ctx))

  /**
   * Registers the native preview view, exposed to JS as "BralaRenPreview".
   */
  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<out View, out ReactShadowNode<*>>> =
      listOf(BralaRenPreviewManager())
}
