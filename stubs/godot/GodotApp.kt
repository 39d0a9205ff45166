/*
 * Stand-in for the app that embeds the engine (stubs/), doing GodotActivity's part with a plain
 * Activity as GodotHost: it gets the engine's real Godot instance, starts it with initEngine, which
 * loads the plug-ins named in the manifest through GodotPluginRegistry, initialises the render
 * view, where the plug-ins get onMainCreate and setup completion, and shows it as its content. The
 * project settings that GodotLib.getGlobal answers are given here.
 */
package stubs.godot

import android.app.Activity
import android.widget.FrameLayout
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotHost
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.GodotPluginRegistry
import org.godotengine.godot.plugin.UsedByGodot
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers

class GodotApp(settings: Map<String, String> = emptyMap()) : GodotHost {
    private val hostActivity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val engine: Godot
    val container: FrameLayout

    init {
        ShadowGodotPlugin.reset()
        ShadowGodotLib.projectSettings.clear()
        ShadowGodotLib.projectSettings.putAll(settings)
        // A new app process: the engine's singletons start empty.
        ReflectionHelpers.setStaticField(Godot::class.java, "INSTANCE", null)
        ReflectionHelpers.setStaticField(GodotPluginRegistry::class.java, "instance", null)
        engine = Godot.getInstance(hostActivity)
        check(engine.initEngine(this, emptyList(), emptySet())) { "initEngine failed" }
        container = engine.onInitRenderView(this, FrameLayout(hostActivity))!!
        hostActivity.setContentView(container)
    }

    override fun getActivity() = hostActivity
    override fun getGodot() = engine

    fun plugin(name: String): GodotPlugin = GodotPluginRegistry.getPluginRegistry().getPlugin(name)!!

    /** Calls a plug-in's method by name, as GDScript does through the engine. */
    fun call(plugin: String, method: String, vararg args: Any?): Any? {
        val target = plugin(plugin)
        val found = target.javaClass.declaredMethods.first {
            it.name == method && it.isAnnotationPresent(UsedByGodot::class.java)
        }
        return found.invoke(target, *args)
    }

    // The engine's lifecycle calls, as GodotActivity makes them from its own.
    fun pause() = engine.onPause(this)
    fun resume() = engine.onResume(this)
    fun destroy() = engine.onDestroy(this)
}
