package com.galrevex.digihaler.devicelock

import android.app.KeyguardManager
import android.content.Context
import android.os.Build
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Exposes the device lock state to Dart over the "com.galrevex.digihaler/localauth" channel.
 */
class DeviceLockPlugin : FlutterPlugin {

    private var methodChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, "com.galrevex.digihaler/localauth")
        channel.setMethodCallHandler(object : MethodChannel.MethodCallHandler {

            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                when (call.method) {
                    "passcodeEnabled" -> {
                        passcodeOrBiometricsEnabled(binding.applicationContext, result)
                    }
                    else -> result.notImplemented()
                }
            }
        })

        methodChannel = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler before dropping the reference stops calls from reaching this plugin
        // after the engine detaches.
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }

    private fun passcodeOrBiometricsEnabled(context: Context, result: MethodChannel.Result) {
        // KeyguardManager.isDeviceSecure exists only from API 23 (M), so the lookup is gated on
        // that level; below it the call is answered as not implemented.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // True when a PIN, pattern or password secures the device.
            result.success(keyguardManager.isDeviceSecure)
        } else {
            result.notImplemented()
        }
    }

}
