/*
 * Tells which XR platform the app runs on, from the device's build values and the system features
 * its package manager declares. Without an activity no feature can be read, so the answer is false.
 */
package org.godotengine.openxr.vendors.utils

import android.app.Activity
import android.os.Build

object DeviceUtils {
	private const val FEATURE_XR_IMMERSIVE = "android.software.xr.immersive"
	private const val FEATURE_VR_HIGH_PERFORMANCE = "android.hardware.vr.high_performance"

	private fun hasFeature(activity: Activity?, feature: String): Boolean {
		return activity?.packageManager?.hasSystemFeature(feature) ?: false
	}

	/** An Android XR headset declares the immersive XR feature. */
	@JvmStatic
	fun isAndroidXRDevice(activity: Activity?): Boolean {
		return hasFeature(activity, FEATURE_XR_IMMERSIVE)
	}

	/** A Horizon OS headset is made by Oculus (Meta) and declares high-performance VR. */
	@JvmStatic
	fun isHorizonOSDevice(activity: Activity?): Boolean {
		return Build.MANUFACTURER.equals("Oculus", true) &&
			hasFeature(activity, FEATURE_VR_HIGH_PERFORMANCE)
	}

	/** A Pico OS headset carries the Pico brand. */
	@JvmStatic
	fun isPicoOSDevice(): Boolean {
		return Build.BRAND.equals("Pico", true) || Build.MANUFACTURER.equals("Pico", true)
	}

	/** True on any headset with a native XR runtime. */
	@JvmStatic
	fun isNativeXRDevice(activity: Activity?): Boolean {
		return isAndroidXRDevice(activity) || isHorizonOSDevice(activity) || isPicoOSDevice()
	}
}
