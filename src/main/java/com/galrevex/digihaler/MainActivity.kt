/*
 * Configures the Flutter engine with six plug-ins and routes Android permission results back to
 * them. Plug-ins that implement Permissionable are kept when the engine is configured, and each
 * result from onRequestPermissionsResult is offered to them in turn.
 */
package com.galrevex.digihaler

import com.galrevex.digihaler.devicelock.DeviceLockPlugin
import com.galrevex.digihaler.firebase.FirebaseMessagingPlugin
import com.galrevex.digihaler.logging.LoggingPlugin
import com.galrevex.digihaler.urllauncher.LocationPermissionPlugin
import com.solroto.digihaler.bluetooth.BluetoothBootstrap
import com.solroto.digihaler.bluetooth.DigihalerBluetoothPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    private val permissionables = mutableListOf<Permissionable>()

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val plugins = listOf(
            BluetoothBootstrap(),
            DigihalerBluetoothPlugin(),
            DeviceLockPlugin(),
            FirebaseMessagingPlugin(),
            LoggingPlugin(),
            LocationPermissionPlugin()
        )
        plugins.forEach { flutterEngine.plugins.add(it) }
        // Only plug-ins implementing Permissionable are kept, in list order, and that order
        // decides which one is asked first.
        permissionables += plugins.filterIsInstance<Permissionable>()
    }

    // Permission results reach the plugin whose request they answer.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // any stops at the first plug-in that claims the request code, so one result reaches at
        // most one plug-in.
        permissionables.any { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
