/*
 * Checks what the GodotOpenXR plug-in tells the engine: the vendor feature tags, the eye-gaze
 * permission tag, its GDExtension path and the runtime-permission request made after setup. The
 * tags are read on each query, so changing Build values or system features after the engine starts
 * changes the answers. Each test starts its own GodotApp through start, which first registers the
 * eye-tracking permission on the shared package manager. Settings passed to start reach GodotApp
 * as a map.
 */
package org.godotengine.openxr.vendors

import android.content.pm.PermissionInfo
import org.godotengine.godot.utils.PermissionsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.util.ReflectionHelpers
import stubs.godot.GodotApp

@RunWith(RobolectricTestRunner::class)
class GodotOpenXRTest {
    private val eyeTracking = "android.permission.EYE_TRACKING_FINE"
    private val setting = "xr/openxr/extensions/automatically_request_runtime_permissions"
    /**
     * The application's shadow package manager, shared by start and the device-feature steps
     * within a test.
     */
    private val device = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    /** Starts the engine on a device whose system knows the eye-tracking permission. */
    private fun start(vararg settings: Pair<String, String>): GodotApp {
        // Registered before GodotApp is built, so the permission is known when the engine makes
        // its request after setup.
        device.addPermissionInfo(PermissionInfo().apply {
            name = eyeTracking
            protectionLevel = PermissionInfo.PROTECTION_DANGEROUS
        })
        return GodotApp(mapOf(*settings))
    }

    /**
     * Null when no permission request was made.
     */
    private fun requested(app: GodotApp) =
        shadowOf(app.activity).lastRequestedPermission?.requestedPermissions?.toList()

    /** The engine's answers for each vendor tag, in the order androidxr, horizonos, picoos, xr_runtime. */
    private fun tags(app: GodotApp) = listOf("androidxr", "horizonos", "picoos", "xr_runtime").map(app.godot::hasFeature)

    @Test fun featureTagsFollowTheDevice() {
        val app = start()
        assertEquals(listOf(false, false, false, false), tags(app))
        // Adding the immersive feature after start turns on androidxr and xr_runtime, with no
        // restart needed.
        device.setSystemFeature("android.software.xr.immersive", true)
        assertEquals(listOf(true, false, false, true), tags(app))
    }

    @Test fun eachVendorIsTold() {
        val app = start()
        // High-performance VR alone is not horizonos; it also needs the Oculus manufacturer. A
        // Pico manufacturer, or a lowercase "pico" brand, gives picoos.
        device.setSystemFeature("android.hardware.vr.high_performance", true)
        assertEquals(listOf(false, false, false, false), tags(app))
        ShadowBuild.setManufacturer("Oculus")
        assertEquals(listOf(false, true, false, true), tags(app))
        ShadowBuild.setManufacturer("Pico")
        assertEquals(listOf(false, false, true, true), tags(app))
        ShadowBuild.setManufacturer("other")
        ShadowBuild.setBrand("pico")
        assertEquals(listOf(false, false, true, true), tags(app))
    }

    @Test fun eyeGazeNeedsTheGrantedPermission() {
        val app = start()
        assertEquals(false, app.godot.hasFeature("PERMISSION_XR_EXT_eye_gaze_interaction"))
        // Only the granted permission turns the eye-gaze tag true.
        shadowOf(app.activity).grantPermissions(eyeTracking)
        assertEquals(true, app.godot.hasFeature("PERMISSION_XR_EXT_eye_gaze_interaction"))
    }

    @Test fun namesItsGDExtension() {
        val app = start()
        val files = ReflectionHelpers.callInstanceMethod<Array<String>>(app.godot, "getGDExtensionConfigFiles")
        assertEquals(listOf("res://addons/godotopenxrvendors/plugin.gdextension"), files.toList())
    }

    @Test fun requestsTheDeclaredPermissionsAfterSetup() {
        val app = start()
        // The permission is declared in the manifest and is requested by default, without any
        // setting.
        assertTrue(PermissionsUtil.hasManifestPermission(app.activity, eyeTracking))
        assertEquals(listOf(eyeTracking), requested(app))
    }

    @Test fun theSettingTurnsTheRequestOff() {
        // An empty value or "True" still makes a request, while "false" or "yes" makes none.
        assertEquals(listOf(eyeTracking), requested(start(setting to "")))
        assertEquals(listOf(eyeTracking), requested(start(setting to "True")))
        assertNull(requested(start(setting to "false")))
        assertNull(requested(start(setting to "yes")))
    }

    @Test fun aPermissionNotInTheManifestIsNotRequested() {
        val packageName = RuntimeEnvironment.getApplication().packageName
        // With no permissions declared in the manifest, nothing is requested even though the
        // system knows the permission.
        device.getInternalMutablePackageInfo(packageName).requestedPermissions = emptyArray()
        val app = start()
        assertNull(requested(app))
    }
}
