/*
 * Stand-in for the Godot engine's native side (stubs/): a Robolectric shadow of GodotPlugin's JNI.
 * Registration with the native ClassDB is recorded instead, and each signal that would reach
 * GDScript is recorded with its arguments, and handed to `listener` when one is set.
 */
package stubs.godot

import org.godotengine.godot.plugin.GodotPlugin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GodotPlugin::class)
class ShadowGodotPlugin {
    data class Signal(val plugin: String, val name: String, val args: List<Any?>) {
        override fun toString() = "signal $plugin.$name(${args.joinToString(", ")})"
    }

    companion object {
        @JvmField val singletons = LinkedHashMap<String, Any>()
        @JvmField val methods = LinkedHashMap<String, MutableList<String>>()
        @JvmField val signals = LinkedHashMap<String, MutableList<String>>()
        @JvmField val emitted = mutableListOf<Signal>()
        @JvmField var listener: ((Signal) -> Unit)? = null

        @JvmStatic fun reset() {
            singletons.clear(); methods.clear(); signals.clear(); emitted.clear(); listener = null
        }

        @JvmStatic @Implementation
        fun nativeRegisterSingleton(name: String, plugin: Any): Boolean {
            singletons[name] = plugin
            return true
        }

        @JvmStatic @Implementation
        fun nativeRegisterMethod(plugin: String, name: String, returnType: String, paramTypes: Array<String>) {
            methods.getOrPut(plugin) { mutableListOf() }.add(name)
        }

        @JvmStatic @Implementation
        fun nativeRegisterSignal(plugin: String, name: String, paramTypes: Array<String>) {
            signals.getOrPut(plugin) { mutableListOf() }.add(name)
        }

        @JvmStatic @Implementation
        fun nativeEmitSignal(plugin: String, name: String, args: Array<Any?>) {
            val signal = Signal(plugin, name, args.toList())
            synchronized(emitted) { emitted.add(signal) }
            listener?.invoke(signal)
        }
    }
}
