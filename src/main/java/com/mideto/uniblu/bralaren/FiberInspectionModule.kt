/*
 * Exposes probe Wi-Fi discovery and joining, live preview control, frame capture and analysis, and
 * saved-result operations to JS as promise-based methods. Wi-Fi calls go through WifiManager or
 * the shared WifiConnector. Preview calls go to the BralaRenRuntime singleton, which the preview
 * view manager also attaches views to. Analysis and result calls forward to ReactInspectionApi and
 * InspectionApi, and JSON text replies are turned into WritableMap by jsonToMap and jsonToArray.
 * Calls that touch the runtime, Wi-Fi connect or activity UI are posted to the UI queue or UI
 * thread, so their promises settle later. Probes are recognized only by an SSID prefix of "TCH_"
 * or "PFI_".
 */
package com.mideto.uniblu.bralaren

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.bralaren.inspection.BralaRenRuntime
import com.bralaren.inspection.InspectionApi
import com.bralaren.inspection.InspectionParams
import com.bralaren.inspection.ReactInspectionApi
import com.bralaren.inspection.WifiConnector
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridges the JS `FiberInspection` module to the native inspection library.
 *
 *   - Wi-Fi control + probe scan: [WifiConnector]
 *   - Live preview: [BralaRenRuntime]
 *   - Test entry / results / merge / details: [InspectionApi]
 */
class FiberInspectionModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

  /**
   * Obtained once per module instance and shared by joinProbeWifi, currentWifi and leaveProbeWifi.
   */
  private val wifiConnector = WifiConnector.get(ctx)

  override fun getName() = "FiberInspection"

  // ── Wi-Fi discovery ─────────────────────────────────────────────────
  @ReactMethod
  fun scanProbeNetworks(promise: Promise) {
    // Failures before the delayed post reject with SCAN_FAILED; the posted block needs its own
    // catch because it runs later, outside this try.
    try {
      val app = ctx.applicationContext
      val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
      // A false return means no new scan was started, so the 200 ms delay just reads the results
      // the system already holds, while a started scan gets 4500 ms to finish.
      val started = wm.startScan()
      // Wait longer when a fresh scan was started; otherwise read cached results.
      Handler(Looper.getMainLooper()).postDelayed({
        try {
          // Keeps only probe-prefixed SSIDs, strongest signal first; distinct runs after sorting,
          // so a name seen twice keeps the position of its stronger sighting, e.g. PFI_A at -50
          // and -70 dBm yields one entry ranked by -50.
          val found = wm.scanResults
              .filter { it.SSID.startsWith("TCH_") || it.SSID.startsWith("PFI_") }
              .sortedByDescending { it.level }
              .map { it.SSID }
              .distinct()
          promise.resolve(Arguments.fromList(found))
        } catch (e: Throwable) { promise.reject("SCAN_FAILED", e) }
      }, if (started) 4500L else 200L)
    } catch (e: Throwable) { promise.reject("SCAN_FAILED", e) }
  }

  @ReactMethod
  fun joinProbeWifi(ssid: String, promise: Promise) {
    // Non-probe SSIDs resolve rather than reject, with outcome FAILED and no ssid key, so JS must
    // check outcome instead of catching.
    if (!ssid.startsWith("TCH_") && !ssid.startsWith("PFI_")) {
      val m = Arguments.createMap()
      m.putString("outcome", "FAILED")
      m.putString("detail", "Not a supported inspection probe")
      promise.resolve(m)
      return
    }
    // Runs on the calling bridge thread before the connect is queued to the UI thread.
    wifiConnector.ensureInternet()
    ctx.runOnUiQueueThread {
      // Connects with an empty password; each callback resolves with JOINED, or FAILED plus the
      // reason, through resolve.
      wifiConnector.connect(ssid, "", object : WifiConnector.Callback {
        override fun onConnected() { resolve("JOINED", "", ssid, promise) }
        override fun onFailed(reason: String) { resolve("FAILED", reason, ssid, promise) }
      })
    }
  }

  /**
   * Shared result shape for join callbacks: outcome, detail (empty on success) and the requested
   * ssid.
   */
  private fun resolve(outcome: String, detail: String, ssid: String, promise: Promise) {
    val m = Arguments.createMap()
    m.putString("outcome", outcome)
    m.putString("detail", detail)
    m.putString("ssid", ssid)
    promise.resolve(m)
  }

  @ReactMethod
  fun currentWifi(promise: Promise) {
    val ssid = wifiConnector.connectedSsid
    val m = Arguments.createMap()
    if (ssid == null) m.putNull("ssid") else m.putString("ssid", ssid)
    // A null SSID gives false here, since each safe call yields null and null == true is false.
    m.putBoolean("isProbe", (ssid?.startsWith("TCH_") == true) || (ssid?.startsWith("PFI_") == true))
    // readable is set to true on every call.
    m.putBoolean("readable", true)
    promise.resolve(m)
  }

  @ReactMethod
  fun wifiEnabled(promise: Promise) {
    try {
      val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      // Errors while reading the Wi-Fi state resolve true rather than reject, so callers then
      // treat Wi-Fi as on.
      promise.resolve(wm.isWifiEnabled)
    } catch (e: Throwable) { promise.resolve(true) }
  }

  @ReactMethod
  fun leaveProbeWifi(ssid: String, promise: Promise) {
    // Resolves true right after disconnectProbe returns, without any result from it.
    wifiConnector.disconnectProbe()
    promise.resolve(true)
  }

  // ── Live preview ───────────────────────────────────────────────────
  @ReactMethod
  fun startMonitor(host: String, promise: Promise) {
    ctx.runOnUiQueueThread {
      // A false start maps to the PREVIEW_UNAVAILABLE string instead of a rejection.
      val ok = BralaRenRuntime.get().start(host)
      promise.resolve(if (ok) "STARTED" else "PREVIEW_UNAVAILABLE")
    }
  }

  @ReactMethod
  fun stopMonitor(promise: Promise) {
    ctx.runOnUiQueueThread {
      BralaRenRuntime.get().stop()
      promise.resolve("STOPPED")
    }
  }

  @ReactMethod
  fun setVideoPlaying(on: Boolean, promise: Promise) {
    ctx.runOnUiQueueThread {
      // Resolves whatever setPlaying returns.
      promise.resolve(BralaRenRuntime.get().setPlaying(on))
    }
  }

  @ReactMethod
  fun videoStats(promise: Promise) {
    // Stats are read on the calling bridge thread, unlike start, stop and setPlaying, which run on
    // the UI queue.
    val r = BralaRenRuntime.get()
    val m = Arguments.createMap()
    m.putBoolean("connected", r.connected())
    m.putString("status", r.status())
    m.putInt("fps", r.fps())
    // renderFps reads the same fps() value, so both keys carry equal numbers.
    m.putInt("renderFps", r.fps())
    m.putInt("kbps", r.kbps())
    m.putBoolean("playing", r.playing())
    promise.resolve(m)
  }

  @ReactMethod
  fun captureFrame(promise: Promise) {
    ctx.runOnUiQueueThread {
      try {
        // captureFrame returns JSON text; capture errors and parse errors both reject with
        // CAPTURE_FAILED.
        promise.resolve(jsonToMap(JSONObject(ReactInspectionApi.captureFrame())))
      } catch (e: Throwable) { promise.reject("CAPTURE_FAILED", e) }
    }
  }

  // ── Demo capture ───────────────────────────────────────────────────
  @ReactMethod
  fun captureDemoFrame(promise: Promise) {
    try {
      // Unlike captureFrame, this runs directly on the bridge thread and is given the context.
      val json = ReactInspectionApi.captureDemoFrame(ctx)
      promise.resolve(jsonToMap(JSONObject(json)))
    } catch (e: Throwable) { promise.reject("DEMO_CAPTURE_FAILED", e) }
  }

  @ReactMethod
  fun analyzeFrame(
    base64: String, smTable: Int, forcedProfile: Int, fiberNo: Int, fiberEnd: Int,
    probeSsid: String?, project: String?, job: String?, label: String?, promise: Promise
  ) {
    try {
      // Null project, job and label become empty strings, while probeSsid is passed on as it is,
      // possibly null.
      val json = ReactInspectionApi.analyzeFrame(
          base64, smTable, forcedProfile, fiberNo, fiberEnd,
          project ?: "", job ?: "", label ?: "", probeSsid)
      promise.resolve(jsonToMap(JSONObject(json)))
    } catch (e: Throwable) { promise.reject("ANALYSIS_FAILED", e) }
  }

  // ── JSON → WritableMap (nested objects/arrays) ─────────────────────
  private fun jsonToMap(obj: JSONObject): WritableMap {
    // Copies each key recursively. JSONObject.NULL is tested first because it is a sentinel
    // object, not null. Int is checked before Number so whole ints stay ints, while Long and
    // Double become doubles, e.g. 42 gives putInt, 3.5 gives putDouble and a Long 5000000000 gives
    // 5.0E9. Anything else, such as a String, goes through toString.
    val map = Arguments.createMap()
    val keys = obj.keys()
    while (keys.hasNext()) {
      val k = keys.next()
      val v = obj.get(k)
      when {
        v == JSONObject.NULL -> map.putNull(k)
        v is JSONObject -> map.putMap(k, jsonToMap(v))
        v is JSONArray -> map.putArray(k, jsonToArray(v))
        v is Boolean -> map.putBoolean(k, v)
        v is Int -> map.putInt(k, v)
        v is Number -> map.putDouble(k, v.toDouble())
        else -> map.putString(k, v.toString())
      }
    }
    return map
  }

  private fun jsonToArray(arr: JSONArray): WritableArray {
    val out = Arguments.createArray()
    for (i in 0 until arr.length()) {
      // Same type order as jsonToMap, applied to each index from 0 to length minus 1.
      when (val v = arr.get(i)) {
        JSONObject.NULL -> out.pushNull()
        is JSONObject -> out.pushMap(jsonToMap(v))
        is JSONArray -> out.pushArray(jsonToArray(v))
        is Boolean -> out.pushBoolean(v)
        is Int -> out.pushInt(v)
        is Number -> out.pushDouble(v.toDouble())
        else -> out.pushString(v.toString())
      }
    }
    return out
  }

  // ── Host-app bridge ────────────────────────────────────────────────
  // Thin forwarders to InspectionApi.

  /** Start a full inspection test via the library `startTest` entry. */
  @ReactMethod
  fun startTest(params: ReadableMap, promise: Promise) {
    try {
      // Without a current activity the promise is rejected and the return leaves the method.
      val act = ctx.currentActivity
          ?: return promise.reject("NO_ACTIVITY", "No current activity")
      val b = InspectionParams.Builder()
      if (params.hasKey("project")) b.project(params.getString("project"))
      if (params.hasKey("job")) b.job(params.getString("job"))
      if (params.hasKey("label")) b.label(params.getString("label"))
      if (params.hasKey("demoMode")) b.demoMode(params.getBoolean("demoMode"))
      if (params.hasKey("jobType")) b.jobType(params.getString("jobType"))
      // Explicit JS param wins; else the host's own versionName.
      if (params.hasKey("appVersion")) {
        b.hostAppVersion(params.getString("appVersion"))
      } else try {
        b.hostAppVersion(
            act.packageManager.getPackageInfo(act.packageName, 0).versionName)
      } catch (_: Throwable) {}
      // Resolves whatever startTest returns.
      val started = InspectionApi.startTest(act, b.build())
      promise.resolve(started)
    } catch (e: Throwable) {
      promise.reject("START_FAILED", e)
    }
  }

  @ReactMethod
  fun readFiberResult(project: String, job: String, fileName: String,
                      promise: Promise) {
    try {
      // reactApplicationContext is the context this module was constructed with, the same one held
      // as ctx.
      promise.resolve(InspectionApi
        .readFiberResult(reactApplicationContext, project, job, fileName))
    } catch (e: Throwable) { promise.reject("READ_FAILED", e) }
  }

  @ReactMethod
  fun readInspectionSummary(project: String, job: String, fileName: String,
                            promise: Promise) {
    try {
      promise.resolve(InspectionApi
        .readInspectionSummary(reactApplicationContext, project, job, fileName))
    } catch (e: Throwable) { promise.reject("READ_FAILED", e) }
  }

  @ReactMethod
  fun readInspectionImage(project: String, job: String, fileName: String,
                          fiberNo: Int, fiberEnd: Int, promise: Promise) {
    try {
      promise.resolve(InspectionApi
        .readInspectionImage(reactApplicationContext, project, job, fileName,
          fiberNo, fiberEnd))
    } catch (e: Throwable) { promise.reject("READ_FAILED", e) }
  }

  @ReactMethod
  fun readStandaloneInspection(project: String, job: String, label: String,
                               promise: Promise) {
    try {
      promise.resolve(InspectionApi
        .readStandaloneInspection(reactApplicationContext, project, job,
          label))
    } catch (e: Throwable) { promise.reject("READ_FAILED", e) }
  }

  /** Discard one standalone inspection. */
  @ReactMethod
  fun discardStandaloneInspection(project: String, job: String, label: String,
                                  promise: Promise) {
    try {
      promise.resolve(InspectionApi
        .discardStandaloneInspection(reactApplicationContext, project, job,
          label))
    } catch (e: Throwable) { promise.reject("DISCARD_FAILED", e) }
  }

  /** Open a result; resolves the outcome's name. */
  @ReactMethod
  fun openResult(project: String, job: String, fileName: String, promise: Promise) {
    try {
      val act = ctx.currentActivity
          ?: return promise.reject("NO_ACTIVITY", "No current activity")
      // Resolves the enum constant's name string rather than the object.
      val outcome = InspectionApi
          .openResult(act, project, job, fileName)
      promise.resolve(outcome.name)
    } catch (e: Throwable) { promise.reject("OPEN_FAILED", e) }
  }

  /** Whether an inspection exists for this record. */
  @ReactMethod
  fun hasInspection(project: String, job: String, fileName: String, promise: Promise) {
    try {
      promise.resolve(InspectionApi
          .hasInspection(ctx, project, job, fileName))
    } catch (e: Throwable) { promise.reject("HAS_INSPECTION_FAILED", e) }
  }

  /**
   * Launch the library's result details screen for a saved record on the
   * UI thread; resolves the launch result's name.
   */
  @ReactMethod
  fun showInspectionDetails(project: String, job: String, fileName: String,
                            fiberNo: Int, fiberEnd: Int, promise: Promise) {
    // The activity is checked on the calling thread; the launch itself runs on the UI thread,
    // where errors reject with DETAILS_FAILED.
    val act = ctx.currentActivity
        ?: return promise.reject("NO_ACTIVITY", "No current activity")
    UiThreadUtil.runOnUiThread {
      try {
        val r = InspectionApi.showDetails(
            act, project, job, fileName, fiberNo, fiberEnd)
        promise.resolve(r.name)
      } catch (e: Throwable) { promise.reject("DETAILS_FAILED", e) }
    }
  }

  /** Merge a saved inspection; resolves the outcome's name. */
  @ReactMethod
  fun mergeSavedInspection(project: String, job: String, fileName: String,
                           promise: Promise) {
    try {
      // Resolves the name of the returned outcome.
      promise.resolve(InspectionApi
          .mergeSavedInspection(ctx, project, job, fileName).name)
    } catch (e: Throwable) { promise.reject("MERGE_FAILED", e) }
  }
}
