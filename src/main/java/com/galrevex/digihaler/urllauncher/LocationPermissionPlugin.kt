/*
 * Bridges a Flutter method channel to Android's fine-location permission and the device's location
 * services. It can open the system location settings, check the permission and whether location is
 * on, and request the permission. The request goes through the requestPermissions method supplied
 * by the Permissionable delegate, and the user's answer comes back later in a callback. A grant is
 * reported twice: it answers the pending call and also sends "permissionGranted" to the Dart side.
 * As with logging, the channel exists from engine attach, but the handler is only installed while
 * an activity is attached.
 */
package com.galrevex.digihaler.urllauncher

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.galrevex.digihaler.Permissionable
import com.galrevex.digihaler.PermissionableDelegate
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodChannel

/**
 * The delegate is built with the request code and the permission it asks for; this class only
 * calls its requestPermissions.
 */
class LocationPermissionPlugin : FlutterPlugin, ActivityAware, Permissionable by PermissionableDelegate(
    102,
    LOCATION_PERMISSION
) {
    companion object {
        const val LOCATION_PERMISSION = Manifest.permission.ACCESS_FINE_LOCATION
    }
    private var methodChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel =  MethodChannel(binding.binaryMessenger, "com.galrevex.digihaler/locationPermission")

    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.methodChannel?.setMethodCallHandler(null)
        this.methodChannel = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        val activity = binding.activity
        this.registerActivity(activity)
    }

    override fun onDetachedFromActivity() {
        this.releaseActivity()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        this.onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.onAttachedToActivity(binding)
    }

    private fun registerActivity(activity: Activity) {

        // Each known method answers and returns early; a null or unknown method name falls through
        // to notImplemented.
        methodChannel?.setMethodCallHandler { methodCall, result ->
            if (methodCall.method != null) {
                when (methodCall.method) {
                    "openSystemLocationSettings" -> {
                        // Answers success right away without waiting for the user to return from
                        // settings.
                        val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        activity.startActivity(intent)
                        result.success(null)
                        return@setMethodCallHandler
                    }
                    "requestLocationPermission" -> {
                        // When the platform reports an earlier denial, the call fails at once and
                        // no dialog is shown.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, LOCATION_PERMISSION)) {
                            result.error("should_show_rationale", "The user has previously denied this permission.", null)
                        } else {
                            showRequestPermissionDialog(activity, result)
                        }
                        return@setMethodCallHandler
                    }
                    "hasLocationPermission" -> {
                        val hasPermission =
                            ContextCompat.checkSelfPermission(activity, LOCATION_PERMISSION) == PackageManager.PERMISSION_GRANTED
                        result.success(hasPermission)
                        return@setMethodCallHandler
                    }
                    "hasEnabledLocationService" -> {
                        result.success(isLocationEnabled(activity))
                        return@setMethodCallHandler
                    }
                    else -> {}
                }
            }
            result.notImplemented()
        }
    }

    private fun releaseActivity() {
        this.methodChannel?.setMethodCallHandler(null)
    }

    private fun showRequestPermissionDialog(activity: Activity, result: MethodChannel.Result) {
        // The pending result stays open until this callback runs, and it must be answered exactly
        // once on either branch.
        requestPermissions(activity) { isGranted ->
            if (isGranted) {
                result.success(isGranted)
                // Dart's reply to this notification is only logged and does not affect the result
                // already sent.
                this.methodChannel?.invokeMethod("permissionGranted", null, object : MethodChannel.Result {
                    override fun success(response: Any?) {
                        Log.i("MSG", response.toString())
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        Log.e("MSG", "Failed: $errorMessage")
                    }

                    override fun notImplemented() {
                        Log.e("MSG", "Not implemented")
                    }
                })
            } else {
                Log.e("URL launcher plugin", "permission denied")
                // A denial uses the same error code as the rationale case above, so Dart sees one
                // code for both kinds of refusal.
                result.error("should_show_rationale", "The user has previously denied this permission.", null)
            }
        }

    }

    // utility function for checking device location service is enabled or not
    private fun isLocationEnabled(context: Context): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // API 28 and above give one overall switch; older versions count location as on if either
        // the GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
    }

}
