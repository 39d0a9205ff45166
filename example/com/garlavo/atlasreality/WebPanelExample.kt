/*
 * The start: does Godot's part for both plug-ins under Robolectric. The engine comes up with a
 * plain Activity as host (stubs/godot/GodotApp), its registry loads the plug-ins from the
 * manifest, and each call is made by method name as GDScript makes it. Robolectric's WebView loads
 * nothing, so where a renderer would call the WebView's clients back, this calls the clients that
 * the plug-in installed. Each result and each signal is printed, one line each.
 */
package com.garlavo.atlasreality

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.inputmethod.BaseInputConnection
import android.webkit.ConsoleMessage
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers
import stubs.godot.GodotApp
import stubs.godot.ShadowGodotPlugin

@RunWith(RobolectricTestRunner::class)
class WebPanelExample {
    private lateinit var app: GodotApp

    /**
     * Forwards a method by name, as GDScript would, and prints one line of the form
     * "plugin.method(args) -> result". The raw result is returned unchanged, so a later step can
     * reuse it, as get_field_generation's value is passed to commit_dictation.
     */
    private fun call(plugin: String, method: String, vararg args: Any?): Any? {
        val result = app.call(plugin, method, *args)
        val shown = when (result) {
            // Unit and null both print as "done", so a method that returns nothing and one that
            // returns null read the same. A ByteArray prints only its size, so a 4-byte result
            // prints as "4 bytes".
            Unit, null -> "done"
            is ByteArray -> "${result.size} bytes"
            else -> result
        }
        println("$plugin.$method(${args.joinToString(", ")}) -> $shown")
        return result
    }

    /**
     * Builds a minimal request for driving the client's callbacks by hand. Only the URL and the
     * main-frame flag vary; it is always a GET with no headers, no redirect and no gesture.
     */
    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A load error that always carries ERROR_HOST_LOOKUP, with the given text as its description.
     */
    private fun error(text: String) = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = text
    }

    /**
     * One session in a fixed order, in which later steps depend on state left by earlier ones.
     * Panel 1 must exist before the renderer callbacks run, and the page load must have produced a
     * focus prefix before the focus messages are sent.
     */
    @Test fun run() {
        // The device: an Android XR headset, whose system declares the eye-tracking permission.
        val device = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // The immersive XR feature makes the device read as Android XR. GodotOpenXRTest shows that
        // this turns on the androidxr and xr_runtime tags.
        device.setSystemFeature("android.software.xr.immersive", true)
        // Registered before the engine is built, in the same order that GodotOpenXRTest's start
        // helper keeps.
        device.addPermissionInfo(PermissionInfo().apply {
            name = "android.permission.EYE_TRACKING_FINE"
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
        // Per theSettingTurnsTheRequestOff, an empty value or "True" leads to a permission
        // request, while "false" or "yes" does not.
        app = GodotApp(mapOf("xr/openxr/extensions/automatically_request_runtime_permissions" to "true"))
        // Prints the signals emitted during startup, which happen before the listener is attached.
        // From here on, the listener prints each signal as it is emitted.
        ShadowGodotPlugin.emitted.forEach(::println)
        ShadowGodotPlugin.listener = { println(it) }
        // The cast gives direct access to the panels map, rawConnection and commit_field_text,
        // which is later called from a worker thread.
        val plugin = app.plugin("WebPanel") as WebPanelPlugin
        println("WebPanel signals: ${ShadowGodotPlugin.signals["WebPanel"]}")

        // An https URL with a host is accepted, and the file URL on the next line is refused.
        call("WebPanel", "can_load_url", "https://example.com/")
        call("WebPanel", "can_load_url", "file:///sdcard/page.html")
        val surface = Surface(SurfaceTexture(0))
        // Panel id 1 is the key that every later call and plugin.panels use.
        call("WebPanel", "create", 1, surface, 1024, 768, 160, "https://example.com/", 0.05f, 0.05f)

        // The renderer's part: the page starts, shows, finishes and runs the focus script.
        val web: WebView = plugin.panels.getValue(1).web
        // The shadow exposes the clients that the plug-in installed, so the renderer's callbacks
        // can be invoked directly.
        val client = shadowOf(web).webViewClient
        val chrome = shadowOf(web).webChromeClient
        // The order matters: start, then commit-visible, then finish. Per WebPanelPluginTest this
        // yields page_state loading and then painted, and it sets the focus prefix read below.
        // doUpdateVisitedHistory adds page_url.
        client.onPageStarted(web, "https://example.com/", null)
        client.onPageCommitVisible(web, "https://example.com/")
        client.onPageFinished(web, "https://example.com/")
        client.doUpdateVisitedHistory(web, "https://example.com/", false)
        println("shouldOverrideUrlLoading(mailto:) -> ${client.shouldOverrideUrlLoading(web, request("mailto:a@b.c", true))}")

        call("WebPanel", "set_corner_radius", 1, 0.1f, 0.1f)
        call("WebPanel", "resize_viewport", 1, 2048, 1536)
        call("WebPanel", "resize_surface", 1, Surface(SurfaceTexture(0)), 512, 384)
        // tap needs a prior prepare_tap, because tapTouchesThePageOncePrepared shows that an
        // unprepared tap delivers no touch.
        call("WebPanel", "prepare_tap", 1, false)
        call("WebPanel", "tap", 1, 100f, 200f)
        call("WebPanel", "hover", 1, true, 100f, 200f)
        call("WebPanel", "hover", 1, false, 0f, 0f)
        call("WebPanel", "wheel", 1, 100f, 200f, 0f, 64f)
        call("WebPanel", "scroll", 1, 120f)

        // The page's focus script reports a focused text field as generation 1.
        call("WebPanel", "set_editing_enabled", 1, true)
        // The prefix comes from the page load above. Console messages without the current prefix
        // are ignored, so the focus message must be built from it.
        val prefix = plugin.panels.getValue(1).focusPrefix
        // Editing was enabled on the line before, so this focus report takes effect right away.
        chrome.onConsoleMessage(ConsoleMessage("${prefix}1", "", 0, ConsoleMessage.MessageLevel.LOG))
        // Runs the main-looper work posted within one second, which per editingFollowsFieldFocus
        // emits text_focus and ime_fallback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The IME binds to the field through the hidden editor.
        plugin.rawConnection = BaseInputConnection(web, false)
        call("WebPanel", "type_text", 1, "hello", false)
        call("WebPanel", "press_key", 1, "Backspace")
        var committed: Any? = null
        // commit_field_text returns false when called on the UI thread, so it runs on a worker.
        // The loop idles the main looper in 10 ms steps so the queued commit can run and the
        // worker can return.
        val caller = Thread { committed = plugin.commit_field_text(1, "world", true) }
        caller.start()
        while (caller.isAlive) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        println("WebPanel.commit_field_text(1, world, true) -> $committed")
        // The generation lets commit_dictation land only in this field; a different generation is
        // dropped.
        val generation = call("WebPanel", "get_field_generation", 1)
        call("WebPanel", "commit_dictation", 1, generation, "dictated")
        // "0" after the prefix reports that no field is focused, which ends the edit with
        // text_blur.
        chrome.onConsoleMessage(ConsoleMessage("${prefix}0", "", 0, ConsoleMessage.MessageLevel.LOG))

        call("WebPanel", "navigate", 1, "load", "https://example.org/")
        // A main-frame error for the new URL reports page_state failure before the reload.
        client.onReceivedError(web, request("https://example.org/", true), error("host lookup"))
        call("WebPanel", "navigate", 1, "reload", "")
        call("WebPanel", "flush_cookies")

        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Fills a sawtooth pattern: index 0 gives -32, index 63 gives 31, and index 64
                // wraps back to -32. Each read reports the buffer as full.
                for (index in 0 until size) data[offset + index] = (index % 64 - 32).toShort()
                return size
            }
        })
        call("WebPanel", "start_capture")
        // Only the byte count is printed. Per captureGivesLittleEndianPcm, each 16-bit sample
        // becomes two little-endian bytes.
        call("WebPanel", "pull_capture")
        call("WebPanel", "stop_capture")

        app.pause()
        println("onMainPause: WebView paused -> ${shadowOf(web).wasOnPauseCalled()}")
        app.resume()
        println("onMainResume: WebView resumed -> ${shadowOf(web).wasOnResumeCalled()}")
        // destroy then removes panel 1, so the panels line prints an empty set.
        plugin.onMainStop()
        call("WebPanel", "destroy", 1)
        println("destroy: panels -> ${plugin.panels.keys}")

        // Per featureTagsFollowTheDevice, the immersive feature set above should make androidxr
        // and xr_runtime true.
        for (tag in listOf("androidxr", "horizonos", "picoos", "xr_runtime", "PERMISSION_XR_EXT_eye_gaze_interaction")) {
            println("GodotOpenXR feature $tag -> ${app.godot.hasFeature(tag)}")
        }
        val extensions = ReflectionHelpers.callInstanceMethod<Array<String>>(app.godot, "getGDExtensionConfigFiles")
        println("GodotOpenXR GDExtension -> ${extensions.toList()}")
        // This is null if no request was made; the !! two lines down relies on the setting having
        // caused one.
        val requested = shadowOf(app.activity).lastRequestedPermission
        println("GodotOpenXR requested permissions -> ${requested?.requestedPermissions?.toList()}")
        // The user grants them, and the activity hands the answer to the engine.
        shadowOf(app.activity).grantPermissions(*requested!!.requestedPermissions)
        // One grant result, matching the single permission requested on this device.
        app.godot.onRequestPermissionsResult(requested.requestCode, requested.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Per eyeGazeNeedsTheGrantedPermission, the tag turns true once the permission is granted.
        println("GodotOpenXR feature PERMISSION_XR_EXT_eye_gaze_interaction -> ${app.godot.hasFeature("PERMISSION_XR_EXT_eye_gaze_interaction")}")
        // Per appLifecyclePausesResumesAndReleases, this empties the panels and hands the window
        // callback back to the activity.
        app.destroy()
    }
}
