package com.garlavo.atlasreality

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.godot.GodotApp
import stubs.godot.ShadowGodotPlugin

@RunWith(RobolectricTestRunner::class)
class WebPanelPluginTest {
    @Test fun loadsAndRegisters() {
        val app = GodotApp()
        assertTrue(app.plugin("WebPanel") is WebPanelPlugin)
        assertEquals(listOf("panel_event", "page_url", "page_state"), ShadowGodotPlugin.signals["WebPanel"])
        assertTrue(app.container.getChildAt(0) is PanelEditText)
        assertEquals(true, app.call("WebPanel", "can_load_url", "https://example.com"))
    }
}
