/*
 * Registers the vendors plugin with Godot. It loads the native library when the class is first
 * used, names the GDExtension it ships, answers feature-tag queries about the device, and requests
 * runtime permissions after engine setup. Feature checks live in a static function that needs only
 * a Godot instance, and the instance method falls back to the base plugin for other tags. The
 * permissions requested are the vendor list filtered down to those declared in the manifest.
 */
package org.godotengine.openxr.vendors

import android.util.Log

import kotlin.jvm.JvmStatic

import org.godotengine.godot.Godot
import org.godotengine.godot.GodotLib
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.utils.PermissionsUtil
import org.godotengine.openxr.vendors.utils.Constants
import org.godotengine.openxr.vendors.utils.DeviceUtils

class GodotOpenXR(godot: Godot?) : GodotPlugin(godot) {
	companion object {
		private val TAG: String = GodotOpenXR::class.java.simpleName

		/**
		 * A failed load is only logged, so class initialization still completes without the native
		 * code.
		 */
		init {
			try {
				Log.v(TAG, "Loading godotopenxrvendors library")
				System.loadLibrary("godotopenxrvendors")
			} catch (e: UnsatisfiedLinkError) {
				Log.e(TAG, "Unable to load native libraries")
			}
		}

		@JvmStatic
		fun supportsFeature(godot: Godot, featureTag: String): Boolean {
			val activity = godot.getActivity()
			when (featureTag) {
				"androidxr" -> return DeviceUtils.isAndroidXRDevice(activity)
				"horizonos" -> return DeviceUtils.isHorizonOSDevice(activity)
				"picoos" -> return DeviceUtils.isPicoOSDevice()
				"xr_runtime" -> return DeviceUtils.isNativeXRDevice(activity)
				// Only report as supported if the eye tracking related permissions are granted.
				"PERMISSION_XR_EXT_eye_gaze_interaction" -> {
					// Only the fine eye-tracking permission is checked here, and a null
					// granted-permission list counts as not granted.
					when ("androidxr") {
						"meta" -> {
							return godot.getGrantedPermissions()?.any { it == "com.oculus.permission.EYE_TRACKING" } ?: false
						}
						"pico" -> {
							return godot.getGrantedPermissions()?.any { it == "com.picovr.permission.EYE_TRACKING" } ?: false
						}
						"androidxr" -> {
							return godot.getGrantedPermissions()?.any { it == "android.permission.EYE_TRACKING_FINE" } ?: false
						}
					}
					return true
				}
			}
			// Any tag not listed above is reported as unsupported here.
			return false
		}
	}

	override fun getPluginName(): String {
		return "GodotOpenXR"
	}

	override fun getPluginGDExtensionLibrariesPaths(): Set<String> {
		return setOf("res://addons/godotopenxrvendors/plugin.gdextension")
	}

	override fun onGodotSetupCompleted() {
		super.onGodotSetupCompleted()

		val activity = activity ?: return

		// Request runtime permissions unless 'xr/openxr/extensions/automatically_request_runtime_permissions'
		// is set to something other than true.
		val automaticallyRequestPermissions = GodotLib.getGlobal("xr/openxr/extensions/automatically_request_runtime_permissions")
		// An unset or empty setting counts as true; otherwise Kotlin's toBoolean accepts only
		// "true", ignoring case.
		if (automaticallyRequestPermissions.isNullOrEmpty() || automaticallyRequestPermissions.toBoolean()) {
			val permissionsToRequest = pluginPermissionsToEnable
			if (permissionsToRequest.isNotEmpty()) {
				Log.v(TAG, "Performing automatic request of runtime permissions")
				PermissionsUtil.requestPermissions(activity, permissionsToRequest)
			}
		}
	}

	private val pluginPermissionsToEnable: List<String>
		get() {
			val result = mutableListOf<String>()
			// Keeps only the vendor permissions declared in the app manifest, in the order of the
			// vendor list.
			val supportedPermissions = Constants.getVendorPermissions("androidxr")
			for (permission in supportedPermissions) {
				if (PermissionsUtil.hasManifestPermission(getActivity(), permission)) {
					result.add(permission)
				}
			}

			return result
		}

	override fun supportsFeature(featureTag: String): Boolean {
		if (Companion.supportsFeature(godot, featureTag)) {
			return true
		} else if (super.supportsFeature(featureTag)) {
			return true
		}
		return false
	}
}
