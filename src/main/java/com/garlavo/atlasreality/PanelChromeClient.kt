/*
 * Passes a panel's console messages that begin with its current focus prefix to the plugin, with
 * the prefix stripped.
 */
package com.garlavo.atlasreality

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Bubbles focus console messages from a panel to the plugin.
 */
internal class PanelChromeClient(
  private val owner: WebPanelPlugin,
  private val panelId: Int,
) : WebChromeClient() {

  override fun onConsoleMessage(message: ConsoleMessage): Boolean {
    val panel = owner.panels[panelId] ?: return true
    val prefix = panel.focusPrefix ?: return true
    val text = message.message()
    if (text.startsWith(prefix)) {
      owner.reportEditor(panelId, panel, text.removePrefix(prefix))
    }
    // Every message is reported as handled, including ones that were ignored.
    return true
  }
}
