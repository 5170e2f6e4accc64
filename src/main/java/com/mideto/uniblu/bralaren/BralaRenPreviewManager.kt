package com.mideto.uniblu.bralaren

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.bralaren.inspection.BralaRenRuntime
import com.sosocam.ipcam.IPCamVideoView

/**
 * React Native wrapper around the IPCam native video view.
 * Runtime (start/stop/attach) lives in the library — see [BralaRenRuntime].
 */
class BralaRenPreviewManager : SimpleViewManager<IPCamVideoView>() {
  override fun getName() = "BralaRenPreview"

  override fun createViewInstance(context: ThemedReactContext): IPCamVideoView {
    val v = IPCamVideoView(context, null)
    // Every new view is handed to the shared runtime; the view itself holds no stream logic.
    BralaRenRuntime.get().attach(context, v)
    return v
  }

  override fun onDropViewInstance(view: IPCamVideoView) {
    // Detach before the superclass drops the view, so the shared runtime no longer holds a view
    // React Native has released.
    BralaRenRuntime.get().detach(view)
    super.onDropViewInstance(view)
  }
}
