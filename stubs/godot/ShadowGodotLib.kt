/*
 * Stand-in for the Godot engine's native side (stubs/): a Robolectric shadow of GodotLib's JNI.
 * There is no libgodot_android, so its static loadLibrary is skipped; initialize and setup answer
 * as an engine that started; getGlobal reads project settings from a map the caller fills;
 * hasFeature asks the engine's Java side, as the native OS does for features it does not know.
 * Every other native call keeps Robolectric's default of doing nothing.
 */
package stubs.godot

import android.content.res.AssetManager
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotIO
import org.godotengine.godot.GodotLib
import org.godotengine.godot.io.directory.DirectoryAccessHandler
import org.godotengine.godot.io.file.FileAccessHandler
import org.godotengine.godot.tts.GodotTTS
import org.godotengine.godot.utils.GodotNetUtils
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(GodotLib::class)
class ShadowGodotLib {
    companion object {
        /** The project settings, as `project.godot` would give them. */
        @JvmField val projectSettings = HashMap<String, String>()

        private var engine: Godot? = null

        @JvmStatic @Implementation
        fun __staticInitializer__() {}

        @JvmStatic @Implementation
        fun initialize(
            godot: Godot, assets: AssetManager, io: GodotIO, netUtils: GodotNetUtils,
            directoryAccess: DirectoryAccessHandler, fileAccess: FileAccessHandler, useApkExpansion: Boolean
        ): Boolean {
            engine = godot
            return true
        }

        @JvmStatic @Implementation
        fun setup(commandLine: Array<String>, tts: GodotTTS) = true

        @JvmStatic @Implementation
        fun getGlobal(setting: String): String? = projectSettings[setting]

        @JvmStatic @Implementation
        fun hasFeature(feature: String): Boolean =
            ReflectionHelpers.callInstanceMethod(engine, "checkInternalFeatureSupport", ClassParameter.from(String::class.java, feature))
    }
}
