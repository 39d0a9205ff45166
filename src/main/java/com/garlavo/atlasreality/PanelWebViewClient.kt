/*
 * Turns one panel's WebView callbacks into plugin state changes and signals. onPageStarted records
 * startedUrl and clears the focus prefix. onPageCommitVisible then waits for a real frame before
 * emitting "painted", and compares the panel's navigation value so that stale callbacks are
 * dropped. onPageFinished injects the focus and gaze-hover scripts once per page under a fresh
 * prefix, which PanelChromeClient matches against console output. Main-frame errors and loss of
 * the render process are handed to the plugin.
 */
package com.garlavo.atlasreality

import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import java.util.UUID

/**
 * Bubbles page lifecycle events from a panel to the plugin, and runs the
 * focus and gaze-hover userscripts once per page.
 */
internal class PanelWebViewClient(
  private val owner: WebPanelPlugin,
  private val panelId: Int,
) : WebViewClient() {

  override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
    val panel = owner.panels[panelId] ?: return
    // Skips URLs the plugin won't load, and the URL that last failed, so a page for that failed
    // URL isn't reported as a new load.
    if (owner.can_load_url(url) && panel.failedUrl != url) {
      owner.pageLoading(panelId, panel, url)
      panel.startedUrl = url
    }
    // The page (and its DOM) is gone; its text box is no longer editable.
    panel.focusPrefix = null
    owner.reportField(panelId, panel, 0)
  }

  override fun onPageCommitVisible(view: WebView, url: String) {
    val panel = owner.panels[panelId] ?: return
    // Only the navigation this panel started counts.
    if (panel.startedUrl != url || panel.failedUrl != null) return
    // This is captured now so that reportPainted can tell whether a newer navigation replaced this
    // one before the frame arrived.
    val navigation = panel.navigation
    if (view.isHardwareAccelerated) {
      // With hardware acceleration, commit is only a promise: register for
      // the next frame commit, then invalidate the view to get one.
      view.viewTreeObserver.registerFrameCommitCallback {
        view.post { reportPainted(panel, navigation, url) }
      }
      view.invalidate()
    } else {
      reportPainted(panel, navigation, url)
    }
  }

  private fun reportPainted(panel: WebPanelPlugin.Panel, navigation: Long, url: String) {
    // A reload, or a failure, may have replaced the panel while we waited.
    if (owner.panels[panelId] !== panel || panel.navigation != navigation ||
        panel.failedUrl != null) {
      return
    }
    panel.loadingUrl = null
    owner.emitSignal(owner.pageState, panelId, "painted", url)
  }

  override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
    if (request.isForMainFrame) owner.pageFailed(panelId, request.url.toString())
  }

  override fun onPageFinished(view: WebView, url: String) {
    val panel = owner.panels[panelId] ?: return
    // Ignores finish callbacks for a URL that is no longer the view's current URL.
    if (url != view.url) return
    if (panel.focusPrefix == null && panel.failedUrl == null) {
      // A random prefix for each page means page console text matches only if it carries this
      // exact prefix, which is passed to focusScript.
      val prefix = "ar:focus:${UUID.randomUUID()}:"
      panel.focusPrefix = prefix
      // both scripts in one evaluation per page
      val js = owner.focusScript(prefix) + "\n" + owner.gazeHoverScript
      view.evaluateJavascript(js, null)
    }
  }

  override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
    if (owner.can_load_url(url)) {
      owner.emitSignal(owner.pageUrl, panelId, url)
    }
  }

  override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
    // Non-web schemes are cancelled inside the WebView, and web URLs load normally.
    return !owner.isWebUrl(request.url)
  }

  // Returning true keeps the app alive when a page's render process dies;
  // only the affected panel is closed and reported as failed.
  override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
    owner.close(panelId)
    owner.emitSignal(owner.panelEvent, panelId, "failed")
    return true
  }
}
