/*
 * Drives the location permission plug-in through MainActivity's engine on one method channel, as
 * its Dart side would. Each reply is checked against Robolectric's shadowed grants, location
 * switch, rationale flag and started activities. JUnit builds a new instance for each test, so no
 * grant or request carries over between tests.
 */
package com.galrevex.digihaler

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import com.galrevex.digihaler.host.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationPermissionTest {
    private val channel = "com.galrevex.digihaler/locationPermission"
    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = DartSide(activity.flutterEngine!!)

    @Test
    fun hasLocationPermissionFollowsTheGrant() {
        // A freshly built Robolectric application has no permission granted, so the first answer
        // is false.
        assertEquals(false, dart.call(channel, "hasLocationPermission").value)
        shadowOf(activity.application).grantPermissions(fine)
        assertEquals(true, dart.call(channel, "hasLocationPermission").value)
    }

    @Test
    fun hasEnabledLocationServiceFollowsTheLocationSwitch() {
        val locationManager = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locationManager.setLocationEnabled(true)
        assertEquals(true, dart.call(channel, "hasEnabledLocationService").value)
        locationManager.setLocationEnabled(false)
        assertEquals(false, dart.call(channel, "hasEnabledLocationService").value)
    }

    @Test
    fun requestLocationPermissionIsAnsweredWhenTheGrantArrives() {
        val told = mutableListOf<String>()
        dart.handle(channel) { call -> told += call.method }

        // The plug-in holds this reply while the dialog is open, so it stays unanswered until a
        // permission result arrives.
        val reply = dart.call(channel, "requestLocationPermission")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(102, request.requestCode)
        assertEquals(listOf(fine), request.requestedPermissions.toList())
        assertFalse(reply.answered)

        // The result is handed to the activity directly, under the code 102 that the request used,
        // and MainActivity forwards it to the plug-in.
        activity.onRequestPermissionsResult(102, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, reply.value)
        // Besides answering the call, the plug-in sends permissionGranted back to the Dart side on
        // the same channel.
        assertEquals(listOf("permissionGranted"), told)
    }

    @Test
    fun requestLocationPermissionDeniedAsksForARationale() {
        val reply = dart.call(channel, "requestLocationPermission")
        // A result under another code does not belong to this plug-in, so even a grant leaves the
        // reply open.
        activity.onRequestPermissionsResult(7, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(reply.answered)

        activity.onRequestPermissionsResult(102, arrayOf(fine), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("should_show_rationale", reply.errorCode)
    }

    @Test
    fun requestLocationPermissionWhereARationaleIsDueAsksNothing() {
        // With a rationale due, the plug-in answers with the error at once, and the null last
        // request shows that no dialog was opened.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(fine, true)

        assertEquals("should_show_rationale", dart.call(channel, "requestLocationPermission").errorCode)
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun openSystemLocationSettingsStartsTheSettingsScreen() {
        val reply = dart.call(channel, "openSystemLocationSettings")

        assertTrue(reply.answered)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // The same channel answers openAppSettings as not implemented.
        assertTrue(dart.call(channel, "openAppSettings").notImplemented)
    }
}
