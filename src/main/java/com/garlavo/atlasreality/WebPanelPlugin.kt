/*
 * Hosts web pages inside surfaces supplied by Godot. Each panel id maps to a virtual display whose
 * presentation window holds a WebView in a rounded frame, so the page draws straight into the
 * engine's surface. Most Godot-facing calls hop to the UI thread through onPanel or runOnUiThread
 * before touching panels. Pointer input reaches the page as synthesized touch, hover and scroll
 * MotionEvents. Text editing routes the host IME through a hidden EditText whose input connection
 * is pinned to the focused web field. Injected scripts report field focus, selection and gaze
 * targets through console messages tagged with a per-load random prefix, and outcomes return to
 * Godot as panel_event, page_url and page_state signals, while a separate synchronized path
 * captures 16 kHz mono microphone PCM for the engine to pull.
 */
package com.garlavo.atlasreality

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethodManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import kotlin.math.abs
import kotlin.math.max

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot

/** Renders WebViews into Godot surfaces through virtual-display presentations. */
class WebPanelPlugin(godot: Godot) : GodotPlugin(godot) {
    /**
     * Live panels keyed by Godot's id. An entry is added only after its presentation has shown,
     * and removed by close or by a failing create, so calls for an unknown id fall through onPanel
     * as no-ops.
     */
    internal val panels = mutableMapOf<Int, Panel>()
    /**
     * Every signal carries the panel id first. For panel_event the string is a status word such as
     * ready, failed, surface_resized, text_focus, text_blur, ime_visible or ime_fallback.
     */
    internal val panelEvent = SignalInfo("panel_event", Int::class.javaObjectType, String::class.java)
    /**
     * Emitted from doUpdateVisitedHistory with the URL the WebView just recorded in its history.
     */
    internal val pageUrl = SignalInfo("page_url", Int::class.javaObjectType, String::class.java)
    /**
     * Arguments are id, state word (loading, loaded or failure) and the URL the state refers to.
     */
    internal val pageState = SignalInfo(
        "page_state",
        Int::class.javaObjectType,
        String::class.java,
        String::class.java,
    )
    /**
     * Set by onMainPause and cleared by onMainResume. While it is true, taps, hovers, field
     * reports and queued text are dropped, and a panel created during the pause starts with its
     * WebView paused.
     */
    @Volatile private var paused = false
    /**
     * Field whose edits currently go through the host IME. Pinned connections, IME timers and text
     * commits compare against it by identity, so replacing or clearing it makes all of them inert.
     * It is volatile because queueFieldText reads it on the caller's thread before posting.
     */
    @Volatile internal var editTarget: EditTarget? = null
    private var editor: EditText? = null
    /**
     * The WebView's own connection captured when the IME last bound to the editor. Null means no
     * binding since editing started, which the 120 ms retry in armIme and the fallback in
     * queueFieldText both check.
     */
    internal var rawConnection: InputConnection? = null
    private var ime: InputMethodManager? = null
    /**
     * View that held focus before editing moved to the hidden editor; endEditing refocuses it, or
     * the render view if that fails.
     */
    private var restoreFocus: View? = null
    /**
     * Saved focusability of Godot's render view, which is made unfocusable during an edit so it
     * cannot take focus back from the editor.
     */
    private var renderFocus: RenderFocus? = null
    private var keyHook: KeyHook? = null
    /**
     * Id of the edit target when a space press began, kept until its key-up so both halves of one
     * press go to the same place.
     */
    private var spaceOwner: Int? = null
    private var recorder: AudioRecord? = null
    private val captureRate = 16_000
    /**
     * 16000 / 5 = 3200 samples, i.e. 200 ms of mono audio; it is both the read buffer for
     * pull_capture and the lower bound (6400 bytes) for the recorder's buffer.
     */
    private val samples = ShortArray(captureRate / 5)  // 200 ms
    /**
     * Largest absolute sample seen since start_capture, logged when capture stops.
     */
    private var capturePeak = 0
    /**
     * Last target given a generation. Unlike editTarget it survives endEditing, so dictation can
     * still land in the field later; it is cleared when that panel's field changes, is cleared, or
     * the panel closes.
     */
    @Volatile private var fieldTarget: EditTarget? = null
    /**
     * Counts generations handed to new edit targets; get_field_generation uses 0 to mean no field,
     * so issued values start at 1.
     */
    private var nextGeneration = 0
    /**
     * Whether the system IME is believed shown for the current edit; reset on each edit start and
     * on a tap that re-arms the IME.
     */
    private var imeVisible = false

    /** Highlights the interactive element under the gaze point and reports its tappable centre. */
    internal val gazeHoverScript = """
        (() => {
            const interactive = 'a[href],button,input,select,textarea,summary,[role=button],[role=link],[role=tab],[role=menuitem],[onclick]';
            const halo = document.createElement('div');
            halo.dataset.atlasGazeHover = '';
            halo.style.cssText = 'all:initial;position:fixed;display:block;box-sizing:border-box;' +
                'pointer-events:none;z-index:2147483647;background:rgba(255,255,255,0.10);opacity:0';
            let point = null, current = null, pending = null, shown = null, since = 0, frame = 0;
            function find(x, y) {
                let doc = document, dx = 0, dy = 0, el = doc.elementFromPoint(x, y);
                while (el?.localName === 'iframe') {
                    const child = el.contentDocument;
                    if (!child) return null; // Cross-origin or sandboxed.
                    const rect = el.getBoundingClientRect();
                    dx += rect.left + el.clientLeft;
                    dy += rect.top + el.clientTop;
                    doc = child;
                    el = doc.elementFromPoint(x - dx, y - dy);
                }
                if (!el || el.localName === 'canvas') return null;
                const cursor = node => doc.defaultView.getComputedStyle(node).cursor;
                // Prefer the control's box to its children inheriting cursor:pointer.
                let target = el.closest(interactive);
                if (!target && cursor(el) === 'pointer') {
                    target = el;
                    while (target.parentElement && cursor(target.parentElement) === 'pointer') target = target.parentElement;
                }
                return target && target !== doc.body && target !== doc.documentElement ? {target, dx, dy} : null;
            }
            function schedule() { if (!frame) frame = requestAnimationFrame(update); }
            function update(now) {
                frame = 0;
                const hit = point && find(point[0], point[1]);
                if (!hit) {
                    pending = current = shown = null;
                    halo.style.transition = 'opacity 200ms ease-out';
                    halo.style.opacity = '0';
                    return;
                }
                if (hit.target !== pending) { pending = hit.target; since = now; }
                if (pending !== current && now - since < 80) { schedule(); return; }
                current = pending;
                if (!halo.isConnected) {
                    document.documentElement.append(halo);
                    schedule(); // Commit opacity 0 before starting the first fade.
                    return;
                }
                const rect = current.getBoundingClientRect();
                const height = rect.height + 8;
                Object.assign(halo.style, {
                    left: (hit.dx + rect.left - 4) + 'px', top: (hit.dy + rect.top - 4) + 'px',
                    width: (rect.width + 8) + 'px', height: height + 'px',
                    borderRadius: Math.min(12, height / 2) + 'px', transition: 'opacity 120ms ease-in', opacity: '1'
                });
                shown = {target: current, x: hit.dx + rect.left + rect.width / 2, y: hit.dy + rect.top + rect.height / 2};
            }
            window.__atlasGazeTapPoint = () => {
                if (!point || !shown || !(Number(getComputedStyle(halo).opacity) > 0)) return null;
                const {target, x, y} = shown;
                if (find(x, y)?.target !== target) return null; // A clipped or covered centre is not tappable.
                return [x - (visualViewport?.offsetLeft ?? 0), y - (visualViewport?.offsetTop ?? 0)];
            };
            window.__atlasGazeHover = (x, y) => {
                // Kotlin supplies visual viewport CSS px; DOM hit testing uses layout viewport CSS px.
                point = x == null ? null : [x + (visualViewport?.offsetLeft ?? 0), y + (visualViewport?.offsetTop ?? 0)];
                schedule();
            };
            addEventListener('scroll', () => { if (point) schedule(); }, true);
        })();
    """.trimIndent()

    /** Reports only focused text-field transitions, not ordinary clicks on page text. */
    internal fun focusScript(prefix: String) = """
        (() => {
            let previous = null, generation = 0, tapped = 0, lastSelection = '';
            let composingStart = -1, composingEnd = -1;
            const fieldAt = el => {
                if (!(el instanceof Element)) return null;
                if (el.isContentEditable) {
                    return el.closest('[contenteditable]:not([contenteditable="inherit"])') || el;
                }
                return el.matches('textarea, input') && !el.readOnly && !el.disabled &&
                    (el.tagName === 'TEXTAREA' || /^(text|search|email|password|tel|url|number)$/.test(el.type)) ? el : null;
            };
            const offsets = field => {
                if (typeof field.selectionStart === 'number') return [field.selectionStart, field.selectionEnd];
                if (!field.isContentEditable) return null;
                const sel = document.getSelection();
                if (!sel.rangeCount || !field.contains(sel.anchorNode) || !field.contains(sel.focusNode)) return null;
                const selected = sel.getRangeAt(0);
                const before = document.createRange();
                before.selectNodeContents(field);
                before.setEnd(selected.startContainer, selected.startOffset);
                const start = before.toString().length;
                return [start, start + selected.toString().length];
            };
            const reportSelection = () => {
                if (!previous || fieldAt(document.activeElement) !== previous) return;
                const selection = offsets(previous);
                if (!selection) return;
                const message = ['sel', generation, ...selection, composingStart, composingEnd].join(':');
                if (message === lastSelection) return;
                lastSelection = message;
                console.info('$prefix' + message);
            };
            const report = el => {
                const field = fieldAt(el);
                if (field === previous) return reportSelection();
                previous = field;
                composingStart = composingEnd = -1;
                lastSelection = '';
                console.info('$prefix' + (field ? ++generation : 0));
                reportSelection();
            };
            window.__arBlurField = (prefix, field) => {
                if (prefix === '$prefix' && field === generation && previous &&
                    fieldAt(document.activeElement) === previous) document.activeElement.blur();
            };
            document.addEventListener('focusin', () => report(document.activeElement), true);
            document.addEventListener('focusout', e => report(e.relatedTarget), true);
            for (const event of ['selectionchange', 'input']) {
                document.addEventListener(event, reportSelection, true);
            }
            for (const event of ['compositionstart', 'compositionupdate', 'compositionend']) {
                document.addEventListener(event, e => {
                    // Blink can mark a native IME's compositionend as untrusted.
                    if (!previous || fieldAt(e.target) !== previous) return;
                    if (event === 'compositionend') composingStart = composingEnd = -1;
                    else {
                        if (composingStart < 0) composingStart = offsets(previous)?.[0] ?? -1;
                        if (composingStart >= 0) composingEnd = composingStart + e.data.length;
                    }
                    // The renderer can dispatch compositionupdate before inserting its text.
                    setTimeout(reportSelection, 0);
                }, true);
            }
            document.addEventListener('pointerdown', e => {
                tapped = e.isTrusted && previous && fieldAt(e.target) === previous ? generation : 0;
            }, true);
            document.addEventListener('pointercancel', () => { tapped = 0; }, true);
            document.addEventListener('click', e => {
                if (e.isTrusted && tapped === generation && previous && fieldAt(e.target) === previous &&
                    fieldAt(document.activeElement) === previous) console.info('$prefix' + 'tap:' + generation);
                tapped = 0;
            }, true);
            report(document.activeElement);
        })();
    """.trimIndent()

    override fun onMainCreate(activity: Activity?): View? {
        if (activity == null) return null
        ime = activity.getSystemService(InputMethodManager::class.java)
        // The hook wraps the activity's existing window callback so key events reach the editing
        // WebView before Godot; onMainDestroy puts the original back.
        val hook = KeyHook(activity.window.callback)
        activity.window.callback = hook
        keyHook = hook
        // An invisible host view that owns IME focus while a web field is edited.
        val input = PanelEditText(activity, this)
        // A 1x1 transparent view that cannot be clicked or focused until startEditing enables
        // focus; it is kept out of accessibility and autofill.
        input.layoutParams = FrameLayout.LayoutParams(1, 1)
        input.alpha = 0f
        input.isClickable = false
        input.isFocusableInTouchMode = false
        input.isFocusable = false
        input.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        input.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        // Each insets dispatch reports IME visibility to observeIme, which is how a dismissed
        // keyboard ends editing; the insets are passed on unchanged.
        input.setOnApplyWindowInsetsListener { _, insets ->
            observeIme(insets.isVisible(WindowInsets.Type.ime()))
            insets
        }
        editor = input
        return input
    }

    /**
     * Name under which Godot exposes this plugin's annotated methods and signals.
     */
    override fun getPluginName() = "WebPanel"
    override fun getPluginSignals() = setOf(panelEvent, pageUrl, pageState)

    // Lets PanelWebViewClient emit this plugin's signals.
    public override fun emitSignal(signal: SignalInfo, vararg args: Any?) = super.emitSignal(signal, *args)

    @UsedByGodot fun can_load_url(url: String): Boolean {
        return isWebUrl(Uri.parse(url))
    }

    /**
     * Creation runs on the UI thread and reports ready or failed through panel_event. A call with
     * an id that is already live is ignored without any signal.
     */
    @UsedByGodot fun create(
        id: Int,
        surface: Surface,
        width: Int,
        height: Int,
        dpi: Int,
        url: String,
        radiusX: Float,
        radiusY: Float,
    ) {
        val activity = activity
        // Without an activity nothing can be built, so failed is emitted right away on the
        // caller's thread.
        if (activity == null) {
            emitSignal(panelEvent, id, "failed")
            return
        }
        activity.runOnUiThread {
            if (panels.containsKey(id)) return@runOnUiThread
            var display: VirtualDisplay? = null
            var presentation: Presentation? = null
            var web: WebView? = null
            // Any step below that throws a RuntimeException, including the check calls, lands in
            // the catch, which tears down whatever was built so far.
            try {
                check(surface.isValid)
                check(can_load_url(url))
                // createVirtualDisplay may return null, which checkNotNull turns into an
                // exception. OWN_CONTENT_ONLY stops the display from mirroring other content, and
                // PRESENTATION lets a Presentation window be shown on it.
                val created = checkNotNull(
                    activity.getSystemService(DisplayManager::class.java)!!
                        .createVirtualDisplay(
                            "WebPanel-$id",
                            width,
                            height,
                            dpi,
                            surface,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY or
                                DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION,
                        ),
                )
                display = created
                // The presentation's context belongs to the virtual display, so the WebView built
                // from it lays out with that display's size and dpi.
                presentation = Presentation(
                    activity,
                    created.display,
                    android.R.style.Theme_Material_NoActionBar,
                )
                val content = presentation.context
                web = WebView(content)
                web.apply {
                    setBackgroundColor(Color.TRANSPARENT)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // With wide viewport off, the page lays out to the WebView's own width instead
                    // of a wide desktop viewport.
                    settings.useWideViewPort = false
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    // Cookies, including third-party ones for this WebView, persist through
                    // CookieManager and are flushed on close, pause, stop and flush_cookies.
                    CookieManager.getInstance().run {
                        setAcceptCookie(true)
                        setAcceptThirdPartyCookies(this@apply, true)
                    }
                    // Lets the synthesized tap in tap give the WebView focus.
                    setFocusableInTouchMode(true)
                    webChromeClient = com.garlavo.atlasreality.PanelChromeClient(this@WebPanelPlugin, id)
                    webViewClient = PanelWebViewClient(this@WebPanelPlugin, id)
                }
                val frame = RoundedFrame(content, radiusX, radiusY)
                // Pivot at the top-left corner so scaleViewport's scale keeps the page anchored to
                // the TOP|LEFT gravity used by viewportLayout.
                web.pivotX = 0f
                web.pivotY = 0f
                // The WebView starts at the surface size, so its scale is 1 until resize_viewport
                // changes its layout size.
                frame.addView(web, viewportLayout(width, height))
                presentation.setContentView(frame, viewportLayout(MATCH_PARENT, MATCH_PARENT))
                // Window setup before showing: hardware acceleration for the WebView, no dimming,
                // and a transparent RGBA background so the rounded corners stay see-through in the
                // surface.
                presentation.window?.run {
                    addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
                    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    setFormat(PixelFormat.RGBA_8888)
                }
                presentation.show()
                // After showing, the window is stretched over the whole virtual display and system
                // bars are hidden so the page fills the surface.
                presentation.window?.apply {
                    setLayout(MATCH_PARENT, MATCH_PARENT)
                    insetsController?.hide(WindowInsets.Type.systemBars())
                }
                // A panel created while the app is paused matches the others, which onMainPause
                // has already paused.
                if (paused) web.onPause()
                // Registered before loading so the view and chrome client callbacks find the panel
                // in the map.
                panels[id] = Panel(
                    created,
                    presentation,
                    web,
                    frame,
                    surface,
                    width,
                    height,
                    dpi,
                )
                emitSignal(panelEvent, id, "ready")
                // Sets loadingUrl and emits the loading state before loadUrl, so Godot sees ready,
                // then loading, then loaded or failure.
                pageLoading(id, panels.getValue(id), url)
                web.loadUrl(url)
            } catch (e: RuntimeException) {
                Log.e("WebPanel", "Could not create WebView presentation", e)
                // Covers a failure after registration, such as from loadUrl, so no half-built
                // panel stays in the map.
                panels.remove(id)
                release(display, presentation, web)
                emitSignal(panelEvent, id, "failed")
            }
        }
    }

    /**
     * Supported actions are back, forward, reload and load; any other action string does nothing.
     */
    @UsedByGodot fun navigate(id: Int, action: String, url: String) = onPanel(id) { panel ->
        val web = panel.web
        when (action) {
            // The failure marker is cleared, so the history page's start counts as a new load.
            "back" -> if (web.canGoBack()) { panel.failedUrl = null; web.goBack() }
            "forward" -> if (web.canGoForward()) { panel.failedUrl = null; web.goForward() }
            "reload" -> {
                // A failed URL wins over one still loading: if loading A failed while the WebView
                // still shows B, reload retries A with loadUrl rather than reloading B. A pending
                // load is stopped first, and loading is announced only for https targets.
                val target = panel.failedUrl ?: panel.loadingUrl
                if (panel.loadingUrl != null) web.stopLoading()
                (target ?: web.url)?.takeIf(::can_load_url)?.let { pageLoading(id, panel, it) }
                if (target != null && target != web.url) web.loadUrl(target) else web.reload()
            }
            "load" -> if (can_load_url(url)) {
                val current = web.url
                if (current == url ||
                    current?.substringBefore('#') != url.substringBefore('#') ||
                    panel.failedUrl != null ||
                    panel.loadingUrl != null
                ) pageLoading(id, panel, url)
                web.loadUrl(url)
            }
        }
    }

    /**
     * Starts a new navigation: hover ends, and the bumped counter makes any pending press or
     * tap-point callback stale. The URL becomes the loading one and older start and failure
     * markers are cleared.
     */
    internal fun pageLoading(
        id: Int,
        panel: Panel,
        url: String,
    ) {
        endHover(panel)
        panel.navigation++
        panel.loadingUrl = url
        panel.startedUrl = null
        panel.failedUrl = null
        emitSignal(pageState, id, "loading", url)
    }

    internal fun pageFailed(
        id: Int,
        url: String,
    ) {
        val panel = panels[id] ?: return
        // Non-https URLs and a repeat of the URL already marked failed are ignored, so several
        // errors from one load emit one failure.
        if (!can_load_url(url) || panel.failedUrl == url) return
        panel.navigation++
        panel.loadingUrl = null
        panel.failedUrl = url
        // The page's field is cleared and the prefix dropped, so console messages and gaze calls
        // are ignored until a later successful finish installs new scripts.
        clearField(id, panel, "page load failed")
        panel.focusPrefix = null
        emitSignal(pageState, id, "failure", url)
    }

    /**
     * Layout pinned to the top-left corner, matching the scale pivot set in create.
     */
    private fun viewportLayout(
        width: Int,
        height: Int,
    ) = FrameLayout.LayoutParams(width, height, Gravity.TOP or Gravity.LEFT)

    /**
     * Radii are fractions of the frame's width and height; see RoundedFrame.
     */
    @UsedByGodot fun set_corner_radius(id: Int, x: Float, y: Float) = onPanel(id) {
        it.frame.setCornerRadius(x, y)
    }

    /**
     * Changes the page's layout size in pixels, then scales the view back onto the surface. For
     * example, a 1024x768 surface with a 2048x1536 viewport gets scale 0.5, fitting twice as many
     * pixels into the same surface.
     */
    @UsedByGodot fun resize_viewport(id: Int, width: Int, height: Int) = onPanel(id) { panel ->
        panel.web.layoutParams = viewportLayout(width, height)
        scaleViewport(panel, width, height)
    }

    private fun scaleViewport(
        panel: Panel,
        width: Int,
        height: Int,
    ) {
        // Scale is surface size over viewport size per axis, so unequal ratios stretch the page.
        panel.web.scaleX = panel.surfaceWidth.toFloat() / width
        panel.web.scaleY = panel.surfaceHeight.toFloat() / height
    }

    /**
     * The display is resized first, then pointed at the new surface. If either step fails, the old
     * size and surface are restored as far as possible and surface_resize_failed is emitted; the
     * panel's fields change only on success.
     */
    @UsedByGodot fun resize_surface(
        id: Int,
        surface: Surface,
        width: Int,
        height: Int,
    ) = onPanel(id) { panel ->
        try {
            check(surface.isValid)
            panel.display.resize(width, height, panel.dpi)
            panel.display.surface = surface
        } catch (e: RuntimeException) {
            Log.w("WebPanel", "Could not switch WebView surface", e)
            runCatching {
                panel.display.resize(panel.surfaceWidth, panel.surfaceHeight, panel.dpi)
                panel.display.surface = panel.surface
            }
            emitSignal(panelEvent, id, "surface_resize_failed")
            return@onPanel
        }
        panel.surface = surface
        panel.surfaceWidth = width
        panel.surfaceHeight = height
        val viewport = panel.web.layoutParams
        // The WebView's layout params still hold the viewport size set by create or
        // resize_viewport, so the scale is recomputed for the new surface with the same viewport.
        scaleViewport(panel, viewport.width, viewport.height)
        emitSignal(panelEvent, id, "surface_resized")
    }

    /** Records the press and, with gaze highlighting, the highlighted element's centre. */
    @UsedByGodot fun prepare_tap(id: Int, useHighlight: Boolean) {
        // The press time is taken on the caller's thread before the hop, so the logged latency
        // includes the wait for the UI thread.
        val started = SystemClock.uptimeMillis()
        onPanel(id) { panel ->
            val press = PagePress(started, panel.navigation)
            // Each prepare_tap replaces the pending press; tap consumes it, and the identity check
            // below ignores answers meant for an older press.
            panel.press = press
            // The highlight point is only asked for while hovering and after scripts are installed
            // on the current page.
            if (!useHighlight || !panel.hovering || panel.focusPrefix == null) return@onPanel
            val scale = panel.web.scale
            if (scale <= 0f) return@onPanel
            // The script answers in visual-viewport CSS pixels, which the WebView's zoom scale
            // turns into view pixels: [120,60] at scale 2 becomes (240,120). Malformed answers and
            // points outside the view are dropped, leaving the raw tap position in use.
            panel.web.evaluateJavascript("window.__atlasGazeTapPoint?.()") { encoded ->
                if (panel.press !== press || panel.navigation != press.navigation) return@evaluateJavascript
                if (encoded == null || !encoded.startsWith("[")) return@evaluateJavascript
                val parts = encoded.removePrefix("[").removeSuffix("]").split(',')
                if (parts.size != 2) return@evaluateJavascript
                val x = parts[0].toFloatOrNull()?.times(scale) ?: return@evaluateJavascript
                val y = parts[1].toFloatOrNull()?.times(scale) ?: return@evaluateJavascript
                if (x >= 0f && x < panel.web.width && y >= 0f && y < panel.web.height) {
                    press.center = x to y
                }
            }
        }
    }

    /**
     * Needs a prior prepare_tap; the press is consumed even when the tap is then dropped because
     * the app is paused or the page navigated since the press.
     */
    @UsedByGodot fun tap(id: Int, x: Float, y: Float) {
        val released = SystemClock.uptimeMillis()
        onPanel(id) { panel ->
            val press = panel.press ?: return@onPanel
            panel.press = null
            if (paused || panel.navigation != press.navigation) return@onPanel
            // If the page has not answered prepare_tap's query yet, center is still null and the
            // raw x and y are used.
            val center = press.center
            // Focus is requested first so the tapped field can take keyboard focus inside the
            // WebView.
            if (!panel.web.hasFocus()) panel.web.requestFocus()
            val time = SystemClock.uptimeMillis()
            val properties = arrayOf(
                MotionEvent.PointerProperties().apply { this.id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER },
            )
            val coords = arrayOf(
                MotionEvent.PointerCoords().apply {
                    this.x = center?.first ?: x
                    this.y = center?.second ?: y
                    size = 1f
                },
            )
            // Down and up share the same timestamp and position, differing only in pressure (1
            // then 0), and each event is recycled even if dispatch throws.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                coords[0].pressure = if (action == MotionEvent.ACTION_DOWN) 1f else 0f
                val motion = MotionEvent.obtain(
                    time, time, action, 1, properties, coords, 0, 0,
                    1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0,
                )
                try {
                    panel.web.dispatchTouchEvent(motion)
                } finally {
                    motion.recycle()
                }
            }
            Log.i(
                "ATLAS_WEB_TAP",
                "panel=$id latency_ms=${time - press.started} " +
                    "release_ms=${time - released} highlighted=${center != null}",
            )
        }
    }

    /**
     * Hover stops when the gaze leaves the panel, the app is paused, or the page is loading or
     * failed. Otherwise an enter is sent on the first sample, then a move each time.
     */
    @UsedByGodot fun hover(id: Int, inside: Boolean, x: Float, y: Float) = onPanel(id) { panel ->
        if (!inside || paused || panel.loadingUrl != null || panel.failedUrl != null) {
            endHover(panel)
            return@onPanel
        }
        if (!panel.hovering) sendHover(panel.web, MotionEvent.ACTION_HOVER_ENTER, x, y)
        panel.hovering = true
        sendHover(panel.web, MotionEvent.ACTION_HOVER_MOVE, x, y)
        val scale = panel.web.scale
        // The gaze script takes CSS pixels, so the view point is divided by the zoom scale:
        // (240,120) at scale 2 becomes (120,60).
        if (panel.focusPrefix != null && scale > 0f) {
            panel.web.evaluateJavascript(
                "window.__atlasGazeHover?.(${x / scale},${y / scale})",
                null,
            )
        }
    }

    /**
     * Exit plus a move to (-1,-1) takes the pointer off the page; the gaze script is then told the
     * point is gone so its halo fades.
     */
    private fun endHover(panel: Panel) {
        if (!panel.hovering) return
        panel.hovering = false
        sendHover(panel.web, MotionEvent.ACTION_HOVER_EXIT, -1f, -1f)
        sendHover(panel.web, MotionEvent.ACTION_HOVER_MOVE, -1f, -1f)
        if (panel.focusPrefix != null) {
            panel.web.evaluateJavascript("window.__atlasGazeHover?.(null)", null)
        }
    }

    /**
     * A mouse tool and source make the WebView handle these as hover events, not touches.
     */
    private fun sendHover(web: WebView, action: Int, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(
            time,
            time,
            action,
            1,
            arrayOf(
                MotionEvent.PointerProperties().apply {
                    id = 0
                    toolType = MotionEvent.TOOL_TYPE_MOUSE
                },
            ),
            arrayOf(MotionEvent.PointerCoords().apply { this.x = x; this.y = y }),
            0,
            0,
            1f,
            1f,
            0,
            0,
            InputDevice.SOURCE_MOUSE,
            0,
        )
        try {
            web.onHoverEvent(event)
        } finally {
            event.recycle()
        }
    }

    /**
     * Pixel deltas become scroll-axis units by dividing by the view's scroll factor, floored at 1
     * to avoid huge values: dy 64 with factor 64 gives 1 unit. The horizontal delta's sign is
     * flipped, the vertical one's is not.
     */
    @UsedByGodot fun wheel(id: Int, x: Float, y: Float, dx: Float, dy: Float) =
        onPanel(id) { panel ->
            val config = ViewConfiguration.get(panel.web.context)
            val properties = arrayOf(
                MotionEvent.PointerProperties().apply {
                    this.id = 0
                    toolType = MotionEvent.TOOL_TYPE_MOUSE
                },
            )
            val coords = arrayOf(
                MotionEvent.PointerCoords().apply {
                    this.x = x
                    this.y = y
                    setAxisValue(
                        MotionEvent.AXIS_HSCROLL,
                        -dx / config.scaledHorizontalScrollFactor.coerceAtLeast(1f),
                    )
                    setAxisValue(
                        MotionEvent.AXIS_VSCROLL,
                        dy / config.scaledVerticalScrollFactor.coerceAtLeast(1f),
                    )
                },
            )
            val time = SystemClock.uptimeMillis()
            val event = MotionEvent.obtain(
                time,
                time,
                MotionEvent.ACTION_SCROLL,
                1,
                properties,
                coords,
                0,
                0,
                1f,
                1f,
                0,
                0,
                InputDevice.SOURCE_MOUSE,
                0,
            )
            try {
                panel.web.dispatchGenericMotionEvent(event)
            } finally {
                event.recycle()
            }
        }

    /**
     * Scrolls the view directly; the fractional part of dy is truncated.
     */
    @UsedByGodot fun scroll(id: Int, dy: Float) = onPanel(id) { it.web.scrollBy(0, dy.toInt()) }

    /**
     * Fire-and-forget: the result future is created and discarded.
     */
    @UsedByGodot fun type_text(id: Int, text: String, submit: Boolean) {
        queueFieldText(id, text, submit, CompletableFuture())
    }

    /**
     * Read on the caller's thread; returns 0 when the last issued field belongs to another panel
     * or no field has been issued.
     */
    @UsedByGodot fun get_field_generation(id: Int) =
        fieldTarget?.takeIf { it.id == id }?.generation ?: 0

    /**
     * Aimed at fieldTarget with the given generation, so the text lands only if that same field is
     * still current, even after editing has ended.
     */
    @UsedByGodot fun commit_dictation(id: Int, generation: Int, text: String) {
        queueFieldText(id, text, submit = false, result = CompletableFuture(), generation)
    }

    @Throws(ExecutionException::class)
    @UsedByGodot fun commit_field_text(id: Int, text: String, submit: Boolean): Boolean {
        // Waiting here on the UI thread would block the work it queues.
        if (Looper.myLooper() == Looper.getMainLooper()) return false
        val result = CompletableFuture<Boolean>()
        queueFieldText(id, text, submit, result)
        return try {
            // After 350 ms the future is completed with false so the queued steps see isDone and
            // stop. If a step finished first, complete has no effect and getNow still returns the
            // real result.
            result.get(350, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            result.complete(false)
            result.getNow(false)
        } catch (_: InterruptedException) {
            result.complete(false)
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt()
            false
        }
    }

    /**
     * Without a generation the live edit is used; with one, the last issued field, which outlives
     * endEditing.
     */
    private fun currentTarget(generation: Int?) =
        if (generation == null) editTarget else fieldTarget

    /**
     * Pipeline: check the target on the caller's thread, hop to the UI thread, take the captured
     * connection (or ask the WebView for a fresh one), commit the text on the connection's
     * handler, then, if submit is set, post Enter back to the WebView. Each stage rechecks the
     * target through whileFocused, and any failure completes the result with false.
     */
    private fun queueFieldText(
        id: Int,
        text: String,
        submit: Boolean,
        result: CompletableFuture<Boolean>,
        generation: Int? = null,
    ) {
        val target = currentTarget(generation)
            ?.takeIf { it.id == id && (generation == null || it.generation == generation) }
        val activity = activity
        if (target == null || activity == null) {
            result.complete(false)
            return
        }
        val web = target.panel.web
        activity.runOnUiThread {
            whileFocused(result, target, generation) {
                val connection = rawConnection ?: web.onCreateInputConnection(EditorInfo())
                if (connection == null) {
                    result.complete(false)
                    return@whileFocused
                }
                val runnable = Runnable {
                    whileFocused(result, target, generation) {
                        if (text.isNotEmpty() && !connection.commitText(text, 1)) {
                            result.complete(false)
                        } else if (!submit) {
                            result.complete(true)
                        } else if (!web.post {
                                whileFocused(result, target, generation) {
                                    dispatchKey(web, KeyEvent.KEYCODE_ENTER)
                                    result.complete(true)
                                }
                            }
                        ) {
                            result.complete(false)
                        }
                    }
                }
                // A connection without a handler is used at once on the UI thread; a handler that
                // rejects the post ends with false.
                val handler = connection.handler
                when {
                    handler == null -> runnable.run()
                    !handler.post(runnable) -> result.complete(false)
                }
            }
        }
    }

    /**
     * Runs action only while the result is pending, the app is not paused and the same target
     * object is current. A new target for the same field still cancels, and a RuntimeException
     * from action completes the result with false.
     */
    private fun whileFocused(
        result: CompletableFuture<Boolean>,
        target: EditTarget,
        generation: Int?,
        action: () -> Unit,
    ) {
        try {
            if (result.isDone || paused || currentTarget(generation) !== target) {
                result.complete(false)
            } else {
                action()
            }
        } catch (_: RuntimeException) {
            result.complete(false)
        }
    }

    /**
     * Only the panel being edited accepts keys, and only Backspace, Enter and Tab are mapped;
     * other names are ignored.
     */
    @UsedByGodot fun press_key(id: Int, key: String) = onPanel(id) { panel ->
        if (editTarget?.panel !== panel) return@onPanel
        val code = when (key) {
            "Backspace" -> KeyEvent.KEYCODE_DEL
            "Enter" -> KeyEvent.KEYCODE_ENTER
            "Tab" -> KeyEvent.KEYCODE_TAB
            else -> return@onPanel
        }
        dispatchKey(panel.web, code)
    }

    /**
     * Sends a plain down/up pair through the WebView's normal key dispatch.
     */
    private fun dispatchKey(web: WebView, code: Int) {
        web.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        web.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /**
     * Repeated values do nothing. Disabling ends the edit and blurs the page field; enabling
     * resumes editing at once if the page already reports a focused field.
     */
    @UsedByGodot fun set_editing_enabled(id: Int, enabled: Boolean) = onPanel(id) { panel ->
        if (panel.editingEnabled == enabled) return@onPanel
        panel.editingEnabled = enabled
        if (!enabled) clearField(id, panel, "panel deselected or hidden")
        else if (panel.field != 0 && !paused) startEditing(id, panel)
    }

    internal fun reportEditor(id: Int, panel: Panel, message: String) {
        // A bare number is the page's new field generation (0 for none). Other messages are
        // "tap:G" for a trusted tap in the focused field and
        // "sel:G:start:end:composingStart:composingEnd".
        message.toIntOrNull()?.let { reportField(id, panel, it); return }
        if (paused || !panel.editingEnabled || panel.field == 0) return
        val parts = message.split(':', limit = 6)
        // A message whose generation differs from the panel's current field refers to an older
        // field and is dropped.
        if (parts.getOrNull(1)?.toIntOrNull() != panel.field) return
        val target = editTarget?.takeIf { it.panel === panel && it.field == panel.field }
        // A tap on the focused field starts editing if none is active, notes a visible IME, or
        // re-arms the IME unless a show attempt is already pending.
        if (parts[0] == "tap" && parts.size == 2) {
            if (target == null) startEditing(id, panel)
            else if (imeIsVisible()) observeIme(visible = true)
            else if (!target.showPending) {
                imeVisible = false
                emitSignal(panelEvent, id, "text_focus")
                armIme(target, restart = rawConnection == null)
            }
            return
        }
        if (target == null) return
        when (parts[0]) {
            "sel" -> {
                if (parts.size != 6) return
                val start = parts[2].toIntOrNull()
                val end = parts[3].toIntOrNull()
                val composingStart = parts[4].toIntOrNull()
                val composingEnd = parts[5].toIntOrNull()
                // Offsets must form a valid range and composing must be -1,-1 or a range:
                // "sel:3:5:5:-1:-1" is kept, while "sel:3:5:4:-1:-1" and "sel:3:5:5:-1:2" are
                // rejected.
                if (
                    start == null || end == null || composingStart == null ||
                    composingEnd == null || start < 0 || end < start ||
                    composingStart < -1 || composingEnd < composingStart ||
                    (composingStart == -1 && composingEnd != -1)
                ) return
                target.selection = Selection(start, end, composingStart, composingEnd)
                updateSelection(target)
            }
        }
    }

    /**
     * Tells the IME the web field's selection and composing span, reported against the hidden
     * editor that the IME is bound to.
     */
    internal fun updateSelection(target: EditTarget) {
        val view = editor ?: return
        val selection = target.selection ?: return
        ime?.updateSelection(
            view,
            selection.start,
            selection.end,
            selection.composingStart,
            selection.composingEnd,
        )
    }

    internal fun reportField(id: Int, panel: Panel, field: Int) {
        // Same, negative or paused reports are ignored. A new field clears fieldTarget for this
        // panel so dictation meant for the old field fails.
        if (panel.field == field || field < 0 || paused) return
        panel.field = field
        if (fieldTarget?.panel === panel) fieldTarget = null
        when {
            // 0 ends an edit on this panel; a new field starts one only when Godot has enabled
            // editing for the panel.
            field == 0 && editTarget?.panel === panel -> endEditing("blur")
            field != 0 && panel.editingEnabled -> startEditing(id, panel)
        }
    }

    /**
     * Resets the panel's field, ends its edit, and asks the page to blur; the page script blurs
     * only when both the prefix and the generation still match its own.
     */
    private fun clearField(id: Int, panel: Panel, reason: String) {
        val field = panel.field
        panel.field = 0
        if (fieldTarget?.panel === panel) fieldTarget = null
        editTarget?.takeIf { it.id == id }?.let { endEditing(reason) }
        if (field != 0) {
            panel.focusPrefix?.let { panel.web.evaluateJavascript(
                "window.__arBlurField?.('$it', $field)",
                null,
            ) }
        }
    }

    private fun startEditing(id: Int, panel: Panel) {
        val current = editTarget
        // Same panel and same field means the edit is already set up.
        if (current?.panel === panel && current.field == panel.field) {
            return
        }
        if (current != null && current.panel !== panel) {
            clearField(current.id, current.panel, "web edit moved to another panel")
        }
        // The generation is reused when fieldTarget already names this panel and field, such as
        // when editing is re-enabled; otherwise a new one is issued.
        val generation = fieldTarget
            ?.takeIf { it.panel === panel && it.field == panel.field }
            ?.generation ?: ++nextGeneration
        val target = EditTarget(id, panel, panel.field, generation)
        editTarget = target
        // Cleared so the next IME binding captures a connection for the new field.
        rawConnection = null
        fieldTarget = target
        imeVisible = false
        emitSignal(panelEvent, id, "text_focus")
        val view = editor ?: return
        // When editing moves onto this panel, the current focus is saved and the render view made
        // unfocusable so it cannot reclaim focus. The hidden editor then takes focus.
        if (current?.panel !== panel) {
            // Take host focus from the render view only when editing starts on a new panel.
            restoreFocus = activity?.currentFocus?.takeIf { it !== view }
            renderFocus = getGodot().renderView?.view?.let {
                RenderFocus(it, it.focusable, it.isFocusableInTouchMode).also { _ ->
                    it.isFocusableInTouchMode = false
                    it.isFocusable = false
                }
            }
            view.isFocusableInTouchMode = true
            view.requestFocus()
            logIme("edit started; render focus reserved for after edit")
        }
        // If the keyboard is already up, input is restarted so the IME binds to the new field
        // without a new show.
        if (imeIsVisible()) {
            observeIme(visible = true)
            if (view.hasFocus() && view.hasWindowFocus()) ime?.restartInput(view)
            return
        }
        armIme(target, restart = true)
    }

    /** Schedules IME show attempts, then signals the fallback if the IME never appeared. */
    private fun armIme(target: EditTarget, restart: Boolean) {
        // Three timers share an attempt number, and a newer armIme makes older ones stale. At 40
        // ms the IME is shown; at 120 ms it is shown again with a restart if no connection has
        // bound; at 1 s, if it is still not visible, ime_fallback is emitted and inset polling
        // begins.
        val view = editor ?: return
        val attempt = ++target.imeAttempt
        target.insetSeen = false
        target.showPending = true
        view.postDelayed({ if (target.imeAttempt == attempt) requestIme(target, restart) }, 40)
        view.postDelayed({
            if (
                editTarget === target && target.imeAttempt == attempt &&
                rawConnection == null
            ) requestIme(target)
        }, 120)
        view.postDelayed({
            if (editTarget !== target || target.imeAttempt != attempt) return@postDelayed
            if (imeIsVisible()) observeIme(visible = true)
            target.showPending = false
            if (!imeVisible) {
                logIme("show deadline; enabling fallback")
                emitSignal(panelEvent, target.id, "ime_fallback")
            }
            watchImeInsets(target, attempt)
        }, 1_000)
    }

    private fun watchImeInsets(target: EditTarget, attempt: Int) {
        // Polls every 250 ms until insets show the IME, which sets insetSeen and stops the
        // polling, or until the target or attempt changes.
        if (editTarget !== target || target.imeAttempt != attempt || target.insetSeen) return
        if (imeIsVisible()) observeIme(visible = true)
        else editor?.postDelayed({ watchImeInsets(target, attempt) }, 250)
    }

    internal fun requestIme(target: EditTarget, restart: Boolean = true) {
        val view = editor ?: return
        // Does nothing once the target changes or a show has already been seen.
        if (editTarget !== target || !target.showPending) return
        if (imeIsVisible()) {
            observeIme(visible = true)
            return
        }
        // Without focus the show is skipped; the remaining armIme timers and tap re-arms try
        // again.
        if (!view.hasWindowFocus() || !view.hasFocus()) {
            logIme("show pending; waiting for host focus")
            return
        }
        if (restart) ime?.restartInput(view)
        val attempt = target.imeAttempt
        // A shown result marks the IME visible but not insetSeen, so dismissal is only detected
        // after insets have also shown it.
        ime?.showSoftInput(
            view,
            0,
            object : ResultReceiver(Handler(Looper.getMainLooper())) {
                override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                    if (
                        editTarget === target && target.imeAttempt == attempt &&
                        (
                            resultCode == InputMethodManager.RESULT_SHOWN ||
                                resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN
                            )
                    ) observeIme(visible = true, fromInsets = false)
                }
            },
        )
        logIme("show")
    }

    /**
     * The target is cleared first so pinned connections and pending IME callbacks go inert. Then
     * the keyboard is hidden, the editor made unfocusable, and the render view's focus settings
     * restored before focus moves back.
     */
    private fun endEditing(reason: String) {
        val target = editTarget ?: return
        editTarget = null
        rawConnection = null
        logIme("edit ended: $reason; releasing host focus")
        editor?.run {
            windowToken?.let { ime?.hideSoftInputFromWindow(it, 0) }
            isFocusableInTouchMode = false
            isFocusable = false
        }
        renderFocus?.let {
            it.view.isFocusableInTouchMode = it.touchMode
            it.view.focusable = it.mode
        }
        renderFocus = null
        if (restoreFocus?.requestFocus() != true) {
            getGodot().renderView?.view?.requestFocus()
        }
        restoreFocus = null
        imeVisible = false
        emitSignal(panelEvent, target.id, "text_blur")
    }

    /**
     * False when the editor is missing or not attached, since it then has no root insets.
     */
    private fun imeIsVisible() =
        editor?.rootWindowInsets?.isVisible(WindowInsets.Type.ime()) == true

    /** Tracks system IME visibility and ends editing once a seen IME is dismissed. */
    private fun observeIme(visible: Boolean, fromInsets: Boolean = true) {
        val target = editTarget ?: return
        // On show, pending attempts stop and ime_visible is emitted once per show.
        if (visible) {
            if (fromInsets) target.insetSeen = true
            target.showPending = false
            if (imeVisible) return
            imeVisible = true
            logIme("system IME visible; suppressing fallback", true)
            emitSignal(panelEvent, target.id, "ime_visible")
        } else if (imeVisible && target.insetSeen) {
            val attempt = target.imeAttempt
            editor?.postDelayed({
                if (
                    editTarget === target && target.imeAttempt == attempt &&
                    imeVisible && !imeIsVisible()
                ) {
                    imeVisible = false
                    endEditing("system IME dismissed")
                }
            }, 120)
        }
    }

    /**
     * Logs a reason with the editor's display, focus and IME state; visibility defaults to the
     * current insets.
     */
    internal fun logIme(reason: String, visible: Boolean = imeIsVisible()) {
        val view = editor ?: return
        Log.i(
            "ATLAS_IME",
            "$reason display=${view.display?.displayId} " +
                "window_focus=${view.hasWindowFocus()} view_focus=${view.hasFocus()} " +
                "isActive=${ime?.isActive(view) == true} ime_visible=$visible",
        )
    }

    /** Gives key events to the editing panel before the original window callback. */
    private inner class KeyHook(val original: Window.Callback) :
        Window.Callback by original {
        /**
         * Keys the editing panel handles are consumed; the rest go to the original callback.
         */
        override fun dispatchKeyEvent(event: KeyEvent) =
            routeKey(event) || original.dispatchKeyEvent(event)
    }

    private fun routeKey(event: KeyEvent): Boolean {
        val target = editTarget
        // Non-space keys go to the editing WebView; with no edit, or when it does not handle them,
        // they pass on to the window.
        if (event.keyCode != KeyEvent.KEYCODE_SPACE) return target?.panel?.web?.dispatchKeyEvent(event) == true
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) spaceOwner = target?.id
        val owner = spaceOwner
        if (event.action == KeyEvent.ACTION_UP) spaceOwner = null
        // Space follows the owner recorded at key-down: if panel 1 was editing at the press and
        // editing ends before release, the rest of the press is swallowed. While editing, space is
        // consumed even if the WebView ignores it.
        if (owner != null && owner != target?.id) return true
        if (target == null) return false
        target.panel.web.dispatchKeyEvent(event)
        return true
    }

    /** Forwards input calls to the WebView's connection only while its edit is active. */
    internal fun pinnedConnection(target: EditTarget, raw: InputConnection): InputConnection {
        // A dynamic proxy passes calls to the raw connection while target is current. After that,
        // boolean methods return false, int methods 0 and others null. getHandler is forwarded so
        // callers still post to the raw connection's thread, and closeConnection is swallowed.
        val proxy = Proxy.newProxyInstance(
            javaClass.classLoader,
            arrayOf(InputConnection::class.java),
            InvocationHandler { _, method, arguments ->
                if (method.name == "getHandler") return@InvocationHandler raw.handler
                if (method.name == "closeConnection") return@InvocationHandler null
                if (editTarget !== target) {
                    return@InvocationHandler when (method.returnType) {
                        Boolean::class.javaPrimitiveType -> false
                        Int::class.javaPrimitiveType -> 0
                        else -> null
                    }
                }
                try {
                    method.invoke(raw, *(arguments ?: emptyArray()))
                } catch (error: InvocationTargetException) {
                    // Rethrows the raw connection's own exception instead of the reflection
                    // wrapper.
                    throw error.targetException
                }
            },
        ) as InputConnection
        // Wrapped so the IME receives an ordinary InputConnectionWrapper around the proxy.
        return InputConnectionWrapper(proxy, false)
    }

    private fun onPanel(id: Int, action: (Panel) -> Unit) {
        // Runs action on the UI thread; with no activity or an unknown id it does nothing.
        activity?.runOnUiThread { panels[id]?.let(action) }
    }

    @UsedByGodot fun destroy(id: Int) {
        activity?.runOnUiThread { close(id) }
    }

    /**
     * Writes cookies to storage on the UI thread.
     */
    @UsedByGodot fun flush_cookies() {
        activity?.runOnUiThread { CookieManager.getInstance().flush() }
    }

    /**
     * Synchronized with pull and stop, and any earlier recorder is released first. The buffer is
     * the larger of the platform minimum and 6400 bytes (200 ms).
     */
    @UsedByGodot @Synchronized fun start_capture(): Boolean {
        stop_capture()
        val minimum = AudioRecord.getMinBufferSize(
            captureRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        if (minimum <= 0) return false
        return try {
            val candidate = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                captureRate,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minimum, samples.size * Short.SIZE_BYTES),
            )
            // Assigned before the checks so a failing check's stop_capture releases this recorder.
            recorder = candidate
            check(candidate.state == AudioRecord.STATE_INITIALIZED)
            candidate.startRecording()
            check(candidate.recordingState == AudioRecord.RECORDSTATE_RECORDING)
            capturePeak = 0
            Log.i(
                "AtlasMic",
                "start source=${candidate.audioSource} rate=${candidate.sampleRate} " +
                    "encoding=${candidate.audioFormat} channels=${candidate.channelCount}",
            )
            true
        } catch (e: RuntimeException) {
            Log.w("WebPanel", "Could not start native microphone", e)
            stop_capture()
            false
        }
    }

    @UsedByGodot @Synchronized fun pull_capture(): ByteArray {
        val active = recorder ?: return ByteArray(0)
        // A non-blocking read of up to 3200 samples; 0 means nothing is ready, and a negative
        // error code stops capture.
        val count = active.read(samples, 0, samples.size, AudioRecord.READ_NON_BLOCKING)
        if (count < 0) {
            Log.w("WebPanel", "Native microphone read failed: $count")
            stop_capture()
        }
        if (count <= 0) return ByteArray(0)
        val bytes = ByteArray(count * Short.SIZE_BYTES)
        // Packs samples as little-endian 16-bit PCM: -2 (0xFFFE) becomes bytes 0xFE then 0xFF.
        for (index in 0 until count) {
            val sample = samples[index].toInt()
            capturePeak = max(capturePeak, abs(sample))
            bytes[index * Short.SIZE_BYTES] = sample.toByte()
            bytes[index * Short.SIZE_BYTES + 1] = (sample shr 8).toByte()
        }
        return bytes
    }

    @UsedByGodot @Synchronized fun stop_capture() {
        // The field is cleared first; stop runs only if recording, and release runs even if stop
        // throws.
        val active = recorder ?: return
        recorder = null
        try {
            if (active.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                Log.i(
                    "AtlasMic",
                    "stop peak_pcm16=$capturePeak silenced=${active.activeRecordingConfiguration?.isClientSilenced} " +
                        "device_type=${active.routedDevice?.type}",
                )
                active.stop()
            }
        } finally {
            active.release()
        }
    }

    /**
     * https with a non-empty host, the rule behind can_load_url.
     */
    internal fun isWebUrl(uri: Uri) =
        uri.scheme == "https" && !uri.host.isNullOrEmpty()

    /**
     * Removed from the map first so late callbacks for this id find nothing. Field and edit state
     * pointing at the panel end before cookies flush and the views are released.
     */
    internal fun close(id: Int) {
        val panel = panels.remove(id) ?: return
        if (fieldTarget?.panel === panel) fieldTarget = null
        if (editTarget?.panel === panel) endEditing("close")
        CookieManager.getInstance().flush()
        release(panel.display, panel.presentation, panel.web)
    }

    /**
     * The WebView is detached from its frame before the presentation is dismissed and it is
     * destroyed; the display is released last. Null arguments, as from a partly built create, are
     * skipped.
     */
    private fun release(display: VirtualDisplay?, presentation: Presentation?, web: WebView?) {
        (web?.parent as? ViewGroup)?.removeView(web)
        presentation?.dismiss()
        web?.destroy()
        display?.release()
    }

    override fun onMainPause() {
        // Set first so the guards in tap, hover and queued text see it while panels are wound
        // down.
        paused = true
        stop_capture()
        for ((id, panel) in panels) {
            panel.press = null
            endHover(panel)
            // Clearing the field ends any edit and blurs the page field, so after resume editing
            // restarts only when the page reports a new focus.
            clearField(id, panel, "app paused")
            panel.web.onPause()
        }
        spaceOwner = null
        CookieManager.getInstance().flush()
    }

    fun onMainStop() {
        CookieManager.getInstance().flush()
    }

    /**
     * WebViews resume; pending presses, hover and edits were cleared by the pause and are not
     * restored.
     */
    override fun onMainResume() {
        paused = false
        panels.values.forEach { it.web.onResume() }
    }

    override fun onMainDestroy() {
        stop_capture()
        for (id in panels.keys.toList()) close(id)
        val window = activity?.window
        val hook = keyHook
        // The original callback is restored only if this hook is still installed, so a later
        // wrapper is not removed.
        if (hook != null && window != null && window.callback === hook) {
            window.callback = hook.original
        }
        keyHook = null
        editor = null
    }

    /** Passes the page's field reports, tagged with the panel's focus prefix, to the editor logic. */
    private inner class PanelChromeClient(private val id: Int) : WebChromeClient() {
        /**
         * Only messages with this page's current prefix are consumed and parsed. Others, including
         * all messages before a successful load sets a prefix, go to default handling.
         */
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            val panel = panels[id] ?: return false
            val prefix = panel.focusPrefix ?: return false
            val text = message.message()
            if (!text.startsWith(prefix)) return false
            reportEditor(id, panel, text.removePrefix(prefix))
            return true
        }
    }

    /** Tracks page loads and installs the page scripts once a page has finished loading. */
    private inner class PanelViewClient(private val id: Int) : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            panels[id]?.startedUrl = url
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            // Reports each history update, whatever the page state.
            emitSignal(pageUrl, id, url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            val panel = panels[id] ?: return
            // A failed load finishing is not treated as loaded, and no scripts are installed on
            // it.
            if (panel.failedUrl != null) return
            // A fresh unpredictable prefix keeps page scripts from forging field reports.
            val prefix = "ar-field-${UUID.randomUUID()}:"
            // Each finished load gets a new prefix, so messages from scripts of an earlier load no
            // longer match.
            panel.focusPrefix = prefix
            view.evaluateJavascript(focusScript(prefix), null)
            view.evaluateJavascript(gazeHoverScript, null)
            panel.loadingUrl = null
            emitSignal(pageState, id, "loaded", url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame errors fail the page; errors on images, scripts and other
            // subresources are ignored.
            if (request.isForMainFrame) pageFailed(id, request.url.toString())
        }
    }

    /** One WebView presentation with its page, edit and pointer state. */
    internal class Panel(
        val display: VirtualDisplay,
        val presentation: Presentation,
        val web: WebView,
        val frame: RoundedFrame,
        var surface: Surface,
        var surfaceWidth: Int,
        var surfaceHeight: Int,
        val dpi: Int,
    ) {
        /**
         * Off until Godot enables it, so page focus alone does not start an IME edit.
         */
        var editingEnabled = false
        /**
         * Generation of the page's focused text field as reported by the focus script; 0 means
         * none.
         */
        var field = 0
        /**
         * Null until a load finishes without failure; gaze and tap-point calls and console parsing
         * need it.
         */
        var focusPrefix: String? = null
        var hovering = false
        /**
         * Bumped by each load start and failure; presses and tap-point answers from an older value
         * are discarded.
         */
        var navigation = 0L
        /**
         * Set from pageLoading until onPageFinished; while set, hover is suppressed and reload
         * restarts it.
         */
        var loadingUrl: String? = null
        var startedUrl: String? = null
        /**
         * URL of the last failed main-frame load; it blocks hover and the loaded state until the
         * next pageLoading, or until Godot goes back or forward.
         */
        var failedUrl: String? = null
        var press: PagePress? = null
    }

    /** A pending tap: press time, navigation, and the highlighted centre if any. */
    internal class PagePress(val started: Long, val navigation: Long) {
        /**
         * Highlighted element's centre in view pixels, set only if the page answers before tap
         * runs.
         */
        var center: Pair<Float, Float>? = null
    }

    /**
     * The render view with its View focusable mode and touch-mode focusability as they were before
     * editing.
     */
    private class RenderFocus(
        val view: View,
        val mode: Int,
        val touchMode: Boolean,
    )

    /** A focused web field being edited through the host IME. */
    internal class EditTarget(
        val id: Int,
        val panel: Panel,
        val field: Int,
        val generation: Int,
    ) {
        /**
         * Bumped by each armIme; timers and show results from an older attempt are ignored.
         */
        var imeAttempt = 0
        /**
         * True while show attempts are scheduled and no show has been seen.
         */
        var showPending = false
        /**
         * True once window insets have shown the IME, which is what lets a later hide end editing.
         */
        var insetSeen = false
        /**
         * Last selection the page reported for this field.
         */
        var selection: Selection? = null
    }

    /**
     * Character offsets as counted by the page; composing is -1,-1 when no composition is active.
     */
    internal class Selection(
        val start: Int,
        val end: Int,
        val composingStart: Int,
        val composingEnd: Int,
    )

    internal class RoundedFrame(
        context: Context,
        private var radiusX: Float,
        private var radiusY: Float,
    ) : FrameLayout(context) {
        init {
            // Clips children to a rounded rectangle; the radii are fractions of the size.
            outlineProvider = object : ViewOutlineProvider() {
                private val rect = RectF()
                private val path = Path()

                override fun getOutline(view: View, outline: Outline) {
                    rect.set(0f, 0f, view.width.toFloat(), view.height.toFloat())
                    path.rewind()
                    // With radiusX 0.05 on a 1000 px wide frame, corners are 50 px across; the
                    // outline is rebuilt from the current size each time it is requested.
                    path.addRoundRect(
                        rect,
                        radiusX * view.width,
                        radiusY * view.height,
                        Path.Direction.CW,
                    )
                    outline.setPath(path)
                }
            }
            clipToOutline = true
        }

        fun setCornerRadius(x: Float, y: Float) {
            // Equal radii skip invalidation; otherwise the outline is rebuilt on the next outline
            // pass.
            if (radiusX == x && radiusY == y) return
            radiusX = x
            radiusY = y
            invalidateOutline()
        }
    }
}
