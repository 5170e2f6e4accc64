package com.bralaren.inspection;

import android.graphics.Bitmap;

/**
 * Process-static hand-over of a grabbed frame and its analysis between screens.
 */
final class PendingInspection {
  private PendingInspection() {
  }

  /**
   * Each field is volatile on its own. A reader may see a new frame alongside an older lastResult.
   */
  static volatile Bitmap frame;

  /** The probe that gave us this frame. */
  static volatile String probeSsid;

  /** The Result already computed for the frame. */
  static volatile FiberInspection.Result lastResult;

  /** Whether the scanner was opened in demo mode. */
  static volatile boolean demoMode;

  /** The demo image in use. */
  static volatile String demoImage;
}
