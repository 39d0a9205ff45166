/*
 * Stand-in for the Godot engine's native side (stubs/): a Robolectric shadow of two Godot calls.
 * runOnRenderThread runs the task at once, there being no render thread. onInitRenderView cannot
 * come up here (its GL/Vulkan render view, androidx.core insets and the engine's own resources), so
 * it does only the plug-in part the engine does there: each plug-in's onMainCreate view into the
 * container, their registration with the native side, then setup completion as the native side
 * reports it.
 */
package stubs.godot

import android.widget.FrameLayout
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(Godot::class)
class ShadowGodot {
    @RealObject lateinit var godot: Godot

    @Implementation
    fun runOnRenderThread(action: Runnable) = action.run()

    @Implementation
    fun onInitRenderView(host: GodotHost, container: FrameLayout): FrameLayout {
        val plugins = GodotPluginRegistry.getPluginRegistry().allPlugins
        for (plugin in plugins) {
            plugin.onMainCreate(host.activity)?.let { container.addView(it) }
        }
        for (plugin in plugins) plugin.onRegisterPluginWithGodotNative()
        ReflectionHelpers.callInstanceMethod<Unit>(godot, "onGodotSetupCompleted")
        return container
    }
}
