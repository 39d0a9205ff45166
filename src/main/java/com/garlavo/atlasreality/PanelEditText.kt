/*
 * Acts as the host view the keyboard binds to, and delegates its input connection to the WebView
 * of the plugin's current edit target. Without an edit target it offers no connection. Focus
 * changes of this view or its window are only logged and the keyboard is re-requested, so edit
 * mode is not ended.
 */
package com.garlavo.atlasreality

import android.app.Activity
import android.graphics.Rect
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText

/**
 * Carries IME input into the WebView.
 */
internal class PanelEditText(
  activity: Activity,
  private val owner: WebPanelPlugin,
) : EditText(activity) {

  override fun onCreateInputConnection(attrs: EditorInfo): InputConnection? {
    val target = owner.editTarget ?: return null
    val connection = target.panel.web.onCreateInputConnection(attrs)
    // Remember the real connection; a null one is not pinned.
    owner.rawConnection = connection
    if (connection == null) return null
    // Sync the selection once this call has returned.
    post {
      // Only while both the target and the connection the keyboard actually
      // holds are still current - never touch a panel the user has left.
      if (owner.editTarget === target && owner.rawConnection === connection) {
        owner.updateSelection(target)
      }
    }
    // The keyboard receives the wrapper from pinnedConnection, while rawConnection keeps the
    // unwrapped connection for the identity check above.
    return owner.pinnedConnection(target, connection)
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    val target = owner.editTarget ?: return
    // Keep edit mode even if the host window briefly loses focus; on regaining
    // it, ask for the keyboard again.
    owner.logIme("host window focus=$hasWindowFocus; keeping edit")
    if (hasWindowFocus) {
      // The request is posted so that the keyboard is asked for after the current focus handling
      // finishes.
      post { owner.requestIme(target) }
    }
  }

  override fun onFocusChanged(
    gainFocus: Boolean,
    direction: Int,
    previouslyFocusedRect: Rect?,
  ) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    // Don't drop editing just because host-view focus flickered; only log it.
    if (!gainFocus && owner.editTarget != null) {
      owner.logIme("host view lost focus; keeping edit")
    }
  }
}
