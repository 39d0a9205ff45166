/*
 * Runtime permissions that each XR vendor's eye tracking needs.
 */
package org.godotengine.openxr.vendors.utils

object Constants {
	/**
	 * Returns the eye-tracking permissions of the given vendor ("androidxr", "meta" or "pico"),
	 * or none for any other vendor.
	 */
	@JvmStatic
	fun getVendorPermissions(vendor: String): List<String> {
		return when (vendor) {
			"androidxr" -> listOf("android.permission.EYE_TRACKING_FINE")
			"meta" -> listOf("com.oculus.permission.EYE_TRACKING")
			"pico" -> listOf("com.picovr.permission.EYE_TRACKING")
			else -> emptyList()
		}
	}
}
