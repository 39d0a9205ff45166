/*
 * Checks the WebPanel plug-in through the same method-name calls that GDScript makes, on a fresh
 * GodotApp per test. Robolectric's WebView renders nothing, so page events are produced by calling
 * the installed WebViewClient and WebChromeClient by hand. signals() drains
 * ShadowGodotPlugin.emitted, so each assertion sees only what was emitted since the previous
 * drain. load returns the focus prefix the plug-in created for that page, and console builds page
 * messages from it. renderer swaps the WebView's provider for a proxy when a test needs key
 * dispatch or a page scale.
 */
package com.garlavo.atlasreality

import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.inputmethod.BaseInputConnection
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.WebViewProvider
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.godot.GodotApp
import stubs.godot.ShadowGodotPlugin

@RunWith(RobolectricTestRunner::class)
class WebPanelPluginTest {
    private val url = "https://example.com/"
    private lateinit var app: GodotApp
    private lateinit var plugin: WebPanelPlugin

    /**
     * A new engine and plug-in for each test, so no panel, signal listener or window callback
     * carries over between tests.
     */
    @Before fun start() {
        app = GodotApp()
        plugin = app.plugin("WebPanel") as WebPanelPlugin
    }

    private fun call(method: String, vararg args: Any?) = app.call("WebPanel", method, *args)

    /** The signals emitted since the last call, as "name[args]". */
    private fun signals() = ShadowGodotPlugin.emitted.map { "${it.name}${it.args}" }.also { ShadowGodotPlugin.emitted.clear() }

    /**
     * The panel is created at 800x600, and the scale checks below divide by these numbers. Returns
     * null when create failed and stored no panel.
     */
    private fun create(id: Int = 1, surface: Surface = Surface(SurfaceTexture(0)), page: String = url): WebView? {
        call("create", id, surface, 800, 600, 160, page, 0.1f, 0.2f)
        return plugin.panels[id]?.web
    }

    /** What the renderer reports for a page that loads; returns the focus prefix it got. */
    private fun load(web: WebView): String {
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        client.onPageCommitVisible(web, url)
        client.onPageFinished(web, url)
        // Looks up the panel by WebView identity. The !! throws if the finish left no prefix, for
        // example when the load was stale.
        return plugin.panels.values.first { it.web === web }.focusPrefix!!
    }

    private fun console(web: WebView, text: String) =
        shadowOf(web).webChromeClient.onConsoleMessage(ConsoleMessage(text, "", 0, ConsoleMessage.MessageLevel.LOG))

    private fun request(page: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(page)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "host lookup"
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A focused field being edited on a loaded panel 1, with the IME bound to a recording connection. */
    private fun editing(web: WebView, committed: MutableList<CharSequence>) {
        call("set_editing_enabled", 1, true)
        console(web, load(web) + "1")
        // Records each committed text and returns add's result, which is true, as commitText's
        // success value.
        plugin.rawConnection = object : BaseInputConnection(web, false) {
            override fun commitText(text: CharSequence, position: Int) = committed.add(text)
        }
    }

    /**
     * Stands in for the page's renderer behind the WebView, which Robolectric leaves out: the page
     * is at scale 1, and each key-down it gets is recorded.
     */
    private fun renderer(web: WebView) = mutableListOf<Int>().also { keys ->
        val empty = ReflectionHelpers.getField<WebViewProvider>(web, "mProvider")
        val loader = javaClass.classLoader
        // Records the key code of each ACTION_DOWN passed to dispatchKeyEvent. Boolean methods
        // answer true only for dispatchKeyEvent and false otherwise; all other methods answer
        // null.
        val view = Proxy.newProxyInstance(loader, arrayOf(WebViewProvider.ViewDelegate::class.java)) { _, method, args ->
            val event = args?.firstOrNull()
            if (method.name == "dispatchKeyEvent" && (event as KeyEvent).action == KeyEvent.ACTION_DOWN) keys.add(event.keyCode)
            if (method.returnType == Boolean::class.javaPrimitiveType) method.name == "dispatchKeyEvent" else null
        }
        // Replaces mProvider with a proxy that returns the recording delegate and a scale of 1.
        // Every other call is forwarded to the provider Robolectric installed.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(loader, arrayOf(WebViewProvider::class.java)) { _, method, args ->
            when (method.name) {
                "getViewDelegate" -> view
                "getScale" -> 1f
                else -> method.invoke(empty, *(args ?: emptyArray()))
            }
        })
    }

    @Test fun loadsAndRegisters() {
        // The signals are expected to be registered in exactly this order.
        assertEquals(listOf("panel_event", "page_url", "page_state"), ShadowGodotPlugin.signals["WebPanel"])
        // The hidden editor is expected as the container's first child.
        assertTrue(app.container.getChildAt(0) is PanelEditText)
        // While the plug-in runs, the window callback is something other than the activity.
        // appLifecyclePausesResumesAndReleases checks that it is restored after destroy.
        assertNotSame(app.activity, app.activity.window.callback)
    }

    @Test fun canLoadUrlAcceptsOnlyHttpsWithHost() {
        assertEquals(true, call("can_load_url", "https://example.com/a?b"))
        // Refused cases: plain http, https without a host, file, data and javascript. Each refused
        // URL is also the assertion message, so a failure names it.
        for (refused in listOf("http://example.com/", "https:///path", "file:///sdcard/a.html", "data:text/html,x", "javascript:alert(1)")) {
            assertEquals(refused, false, call("can_load_url", refused))
        }
    }

    @Test fun createShowsThePageAndReportsReadyThenLoading() {
        val web = create()!!
        // A successful create emits ready, then loading with the start URL.
        assertEquals(listOf("panel_event[1, ready]", "page_state[1, loading, $url]"), signals())
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        assertTrue(web.parent is WebPanelPlugin.RoundedFrame)
        assertTrue(plugin.panels.getValue(1).presentation.isShowing)
    }

    @Test fun createFailsOnBadSurfaceRefusedUrlOrNoActivity() {
        // A released surface fails panel 1 and an http URL fails panel 2. After app.destroy there
        // is no activity, so panel 3 fails too.
        val released = Surface(SurfaceTexture(0)).apply { release() }
        create(1, released)
        create(2, page = "http://example.com/")
        assertEquals(listOf("panel_event[1, failed]", "panel_event[2, failed]"), signals())
        app.destroy()
        create(3)
        assertEquals(listOf("panel_event[3, failed]"), signals())
        assertTrue(plugin.panels.isEmpty())
    }

    @Test fun pageLifecycleDrivesStatesAndScripts() {
        val web = create()!!
        val client = shadowOf(web).webViewClient
        // Drains create's ready and loading, so only the page events below are checked.
        signals()
        val prefix = load(web)
        client.doUpdateVisitedHistory(web, url, false)
        assertEquals(listOf("page_state[1, loading, $url]", "page_state[1, painted, $url]", "page_url[1, $url]"), signals())
        // The finish is expected to run a script that logs through console.info with this page's
        // prefix.
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("console.info('$prefix'"))
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://x", true)))
        assertFalse(client.shouldOverrideUrlLoading(web, request(url, true)))
        console(web, prefix + "1")
        assertEquals(1, plugin.panels.getValue(1).field)
    }

    @Test fun staleNavigationIsDropped() {
        val web = create()!!
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, url, null)
        // Navigating after the old page started makes that page's later callbacks stale.
        call("navigate", 1, "load", "https://example.org/")
        signals()
        // The older page's commit and finish neither paint nor install scripts.
        client.onPageCommitVisible(web, url)
        client.onPageFinished(web, url)
        assertEquals(emptyList<String>(), signals())
        assertEquals(null, plugin.panels.getValue(1).focusPrefix)
        // A main-frame error for the new URL is reported as failure. The start that follows for
        // the same URL adds no loading state.
        client.onReceivedError(web, request("https://example.org/", true), error)
        // A start for the URL that failed is not a new load.
        client.onPageStarted(web, "https://example.org/", null)
        assertEquals(listOf("page_state[1, failure, https://example.org/]"), signals())
    }

    @Test fun onlyMainFrameErrorsFailThePageOnce() {
        val web = create()!!
        val client = shadowOf(web).webViewClient
        signals()
        // A subresource error, which is not a main frame, emits nothing. Two main-frame errors
        // emit a single failure.
        client.onReceivedError(web, request("https://cdn.example.com/a.png", false), error)
        assertEquals(emptyList<String>(), signals())
        client.onReceivedError(web, request(url, true), error)
        client.onReceivedError(web, request(url, true), error)
        assertEquals(listOf("page_state[1, failure, $url]"), signals())
    }

    @Test fun renderProcessGoneClosesOnlyThatPanel() {
        val web = create(1)!!
        create(2)
        signals()
        // The crash is reported handled (true). Only panel 1 is removed and its WebView destroyed,
        // while panel 2 stays.
        val gone = shadowOf(web).webViewClient.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertTrue(gone)
        assertEquals(setOf(2), plugin.panels.keys)
        assertEquals(listOf("panel_event[1, failed]"), signals())
        assertTrue(shadowOf(web).wasDestroyCalled())
    }

    @Test fun consoleMessagesNeedTheCurrentPrefix() {
        val web = create()!!
        val panel = plugin.panels.getValue(1)
        // The forged prefix is ignored both before any load and after one. After a reload, the old
        // prefix is rejected too and only the current one sets the field.
        console(web, "ar:focus:forged:1")
        val old = load(web)
        console(web, "ar:focus:forged:1")
        assertEquals(0, panel.field)
        val current = load(web)
        console(web, old + "2")
        assertEquals(0, panel.field)
        console(web, current + "2")
        assertEquals(2, panel.field)
    }

    @Test fun navigateLoadsGoesBackAndReloads() {
        val web = create()!!
        load(web)
        signals()
        call("navigate", 1, "load", "https://example.org/")
        assertEquals("https://example.org/", shadowOf(web).lastLoadedUrl)
        // The mailto: URL is not loaded, so lastLoadedUrl stays at example.org.
        call("navigate", 1, "load", "mailto:a@example.com")
        assertEquals("https://example.org/", shadowOf(web).lastLoadedUrl)
        // canGoBack must be true for back to reach goBack.
        shadowOf(web).setCanGoBack(true)
        call("navigate", 1, "back", "")
        assertEquals(1, shadowOf(web).goBackInvocations)
        call("navigate", 1, "reload", "")
        assertEquals(1, shadowOf(web).reloadInvocations)
        // The load, back and reload together yield two loading states for example.org; the mailto:
        // call adds none.
        assertEquals(listOf("page_state[1, loading, https://example.org/]", "page_state[1, loading, https://example.org/]"), signals())
        // Back to the page whose load just failed loads it again.
        call("navigate", 1, "load", url)
        // After this failure, going back is expected to give loading again, and the page load then
        // ends painted.
        shadowOf(web).webViewClient.onReceivedError(web, request(url, true), error)
        call("navigate", 1, "back", "")
        load(web)
        assertEquals(listOf("loading", "failure", "loading", "painted").map { "page_state[1, $it, $url]" }, signals())
    }

    @Test fun setCornerRadiusChangesTheFrameOutline() {
        val frame = create()!!.parent as WebPanelPlugin.RoundedFrame
        call("set_corner_radius", 1, 0.25f, 0.5f)
        assertEquals(0.25f, ReflectionHelpers.getField<Float>(frame, "radiusX"))
        assertEquals(0.5f, ReflectionHelpers.getField<Float>(frame, "radiusY"))
    }

    @Test fun resizeViewportScalesThePageOntoTheSurface() {
        val web = create()!!
        // With the panel at 800x600, a 1600x300 viewport sets the width to 1600. The scales become
        // 800/1600 = 0.5 and 600/300 = 2.
        call("resize_viewport", 1, 1600, 300)
        assertEquals(1600, web.layoutParams.width)
        assertEquals(0.5f, web.scaleX)
        assertEquals(2f, web.scaleY)
    }

    @Test fun resizeSurfaceSwitchesOrKeepsTheOldOne() {
        val web = create()!!
        val panel = plugin.panels.getValue(1)
        val old = panel.surface
        signals()
        // A released surface is rejected: the old surface is kept and surface_resize_failed is
        // emitted. The live 400x300 surface is accepted, giving scaleX 400/800 = 0.5.
        call("resize_surface", 1, Surface(SurfaceTexture(0)).apply { release() }, 400, 300)
        assertSame(old, panel.surface)
        val next = Surface(SurfaceTexture(0))
        call("resize_surface", 1, next, 400, 300)
        assertSame(next, panel.surface)
        assertEquals(0.5f, web.scaleX)
        assertEquals(listOf("panel_event[1, surface_resize_failed]", "panel_event[1, surface_resized]"), signals())
    }

    @Test fun tapTouchesThePageOncePrepared() {
        val web = create()!!
        load(web)
        val touches = mutableListOf<String>()
        // Returns false so the WebView still handles each recorded touch.
        web.setOnTouchListener { _, e -> touches.add("${e.actionMasked} ${e.x},${e.y}"); false }
        // Without prepare_tap nothing is delivered. The prepared tap then gives a down and an up
        // at 10,20.
        call("tap", 1, 10f, 20f)
        call("prepare_tap", 1, false)
        call("tap", 1, 10f, 20f)
        assertEquals(listOf("${MotionEvent.ACTION_DOWN} 10.0,20.0", "${MotionEvent.ACTION_UP} 10.0,20.0"), touches)
        // A press from before a navigation is stale.
        call("prepare_tap", 1, false)
        // A navigation between prepare_tap and tap voids the press, so no touch is added.
        call("navigate", 1, "load", "https://example.org/")
        call("tap", 1, 10f, 20f)
        assertEquals(2, touches.size)
    }

    @Test fun hoverTracksGazeUntilItLeaves() {
        val web = create()!!
        val panel = plugin.panels.getValue(1)
        // Hover is ignored before the page has loaded. After load and renderer, it sets hovering
        // and passes the coordinates to the page at scale 1.
        call("hover", 1, true, 10f, 20f)
        assertFalse(panel.hovering)
        load(web)
        renderer(web)
        call("hover", 1, true, 10f, 20f)
        assertTrue(panel.hovering)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("window.__atlasGazeHover?.(10"))
        call("hover", 1, false, 0f, 0f)
        assertFalse(panel.hovering)
        assertEquals("window.__atlasGazeHover?.(null)", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test fun wheelAndScrollMoveThePage() {
        val web = create()!!
        val wheels = mutableListOf<Float>()
        // A delta of 640 is expected to give one wheel event with a positive vertical axis value.
        // Scrolling by 120.7 truncates to 120.
        web.setOnGenericMotionListener { _, e -> wheels.add(e.getAxisValue(MotionEvent.AXIS_VSCROLL)); true }
        call("wheel", 1, 5f, 5f, 0f, 640f)
        assertEquals(1, wheels.size)
        assertTrue(wheels[0] > 0f)
        call("scroll", 1, 120.7f)
        assertEquals(120, web.scrollY)
    }

    @Test fun editingFollowsFieldFocus() {
        val web = create()!!
        val prefix = load(web)
        signals()
        // A focus report while editing is off emits nothing. Enabling editing later emits
        // text_focus and ime_fallback once the looper runs.
        console(web, prefix + "1")
        assertEquals(emptyList<String>(), signals())
        call("set_editing_enabled", 1, true)
        idle(1_000)
        assertEquals(listOf("panel_event[1, text_focus]", "panel_event[1, ime_fallback]"), signals())
        // The test expects the third number in this message to become the selection's end.
        console(web, prefix + "sel:1:2:3:-1:-1")
        assertEquals(3, plugin.editTarget!!.selection!!.end)
        val codes = renderer(web)
        // A key sent to the window callback reaches the page as A, and Backspace arrives as DEL.
        // Escape adds no key-down.
        app.activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
        call("press_key", 1, "Backspace")
        call("press_key", 1, "Escape")
        assertEquals(listOf(KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_DEL), codes)
        // A connection pinned to the current target. After the blur on the next lines, it answers
        // a caps mode of 0.
        val stale = plugin.pinnedConnection(plugin.editTarget!!, BaseInputConnection(web, false))
        console(web, prefix + "0")
        assertEquals(listOf("panel_event[1, text_blur]"), signals())
        assertEquals(0, stale.getCursorCapsMode(0))
    }

    @Test fun editorRejectsBadSelectionsAndDisabledPanels() {
        val web = create()!!
        val prefix = load(web)
        call("set_editing_enabled", 1, true)
        console(web, prefix + "1")
        // Each of these messages is expected to leave the selection null.
        for (bad in listOf("sel:1:5:4:-1:-1", "sel:1:5:5:-1:2", "sel:2:1:1:-1:-1", "sel:1:x:1:-1:-1")) console(web, prefix + bad)
        assertEquals(null, plugin.editTarget!!.selection)
        signals()
        // Disabling editing clears the target, emits text_blur and calls the page's blur function
        // with the prefix and generation 1.
        call("set_editing_enabled", 1, false)
        assertEquals(null, plugin.editTarget)
        assertEquals(listOf("panel_event[1, text_blur]"), signals())
        assertEquals("window.__arBlurField?.('$prefix', 1)", shadowOf(web).lastEvaluatedJavascript)
    }

    @Test fun typedAndCommittedTextReachTheField() {
        val web = create()!!
        val committed = mutableListOf<CharSequence>()
        editing(web, committed)
        call("type_text", 1, "hello", false)
        var result: Any? = null
        // Both the typed text and the text committed from the worker are expected to reach the
        // connection, in that order.
        val caller = Thread { result = plugin.commit_field_text(1, "world", true) }
        caller.start()
        while (caller.isAlive) idle(10)
        assertEquals(true, result)
        assertEquals(listOf<CharSequence>("hello", "world"), committed)
    }

    @Test fun commitFieldTextFailsOnTheUiThreadAndAfterItsTimeout() {
        val web = create()!!
        val committed = mutableListOf<CharSequence>()
        editing(web, committed)
        // On the UI thread the call returns false at once.
        assertEquals(false, plugin.commit_field_text(1, "now", false))
        var result: Any? = null
        // The UI thread never runs the queued commit.
        val caller = Thread { result = plugin.commit_field_text(1, "late", false) }
        caller.start()
        // join waits up to 2 seconds without idling the main looper, so the call times out. The
        // idle afterwards runs the queued commit, which must add nothing.
        caller.join(2_000)
        idle(10)
        assertEquals(false, result)
        assertEquals(emptyList<CharSequence>(), committed)
    }

    @Test fun dictationLandsOnlyInItsField() {
        val web = create()!!
        val committed = mutableListOf<CharSequence>()
        editing(web, committed)
        // Panel 2 does not exist, and its generation reads as 0.
        val generation = call("get_field_generation", 1) as Int
        assertEquals(0, call("get_field_generation", 2))
        // A mismatched generation is dropped and the matching one lands. Once the focus moves to
        // generation 2, the old generation is dropped too.
        call("commit_dictation", 1, generation + 1, "stale")
        call("commit_dictation", 1, generation, "spoken")
        assertEquals(listOf<CharSequence>("spoken"), committed)
        console(web, plugin.panels.getValue(1).focusPrefix + "2")
        call("commit_dictation", 1, generation, "late")
        assertEquals(listOf<CharSequence>("spoken"), committed)
    }

    @Test fun destroyClosesThePanel() {
        val web = create()!!
        val presentation = plugin.panels.getValue(1).presentation
        // destroy is expected to remove the panel, destroy its WebView and dismiss the
        // presentation.
        call("destroy", 1)
        assertTrue(plugin.panels.isEmpty())
        assertTrue(shadowOf(web).wasDestroyCalled())
        assertFalse(presentation.isShowing)
    }

    @Test fun flushCookiesKeepsThem() {
        android.webkit.CookieManager.getInstance().setCookie(url, "a=1")
        call("flush_cookies")
        assertEquals("a=1", android.webkit.CookieManager.getInstance().getCookie(url))
    }

    @Test fun captureGivesLittleEndianPcm() {
        // The samples -2 (0xFFFE) and 258 (0x0102) should give the little-endian bytes FE FF 02
        // 01, which are -2, -1, 2 and 1 as signed bytes.
        org.robolectric.shadows.ShadowAudioRecord.setSource(object : org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                data[offset] = -2
                data[offset + 1] = 258
                return 2
            }
        })
        assertEquals(true, call("start_capture"))
        val first = ReflectionHelpers.getField<android.media.AudioRecord>(plugin, "recorder")
        // A second start replaces the recorder and leaves the first one uninitialized.
        assertEquals(true, call("start_capture"))
        assertEquals(android.media.AudioRecord.STATE_UNINITIALIZED, first.state)
        assertEquals(listOf<Byte>(-2, -1, 2, 1), (call("pull_capture") as ByteArray).toList())
        call("stop_capture")
        // After stop_capture, pull returns no bytes.
        assertEquals(0, (call("pull_capture") as ByteArray).size)
    }

    @Test fun appLifecyclePausesResumesAndReleases() {
        val web = create()!!
        val committed = mutableListOf<CharSequence>()
        editing(web, committed)
        call("start_capture")
        signals()
        // Pausing is expected to pause the WebView, blur the field and empty the capture. While
        // paused, hover and focus messages change nothing.
        app.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        assertEquals(listOf("panel_event[1, text_blur]"), signals())
        assertEquals(0, (call("pull_capture") as ByteArray).size)
        val panel = plugin.panels.getValue(1)
        call("hover", 1, true, 1f, 1f)
        console(web, panel.focusPrefix + "3")
        assertFalse(panel.hovering)
        assertEquals(0, panel.field)
        app.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        plugin.onMainStop()
        // destroy empties the panels and restores the activity as the window callback.
        app.destroy()
        assertTrue(plugin.panels.isEmpty())
        assertSame(app.activity, app.activity.window.callback)
    }
}
