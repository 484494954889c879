/*
 * Registers a method channel whose only handled method saves the first call argument, a Long,
 * under the shared callback-handle key and then starts BluetoothService, which reads that key when
 * it is created. The channel is kept so detaching can clear its handler.
 */
package com.solroto.digihaler.bluetooth

import android.content.Intent
import android.preference.PreferenceManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Plugin that stores the background callback handle and starts the backing foreground service.
 */
class BluetoothBootstrap : FlutterPlugin {
    private var methodChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val channel = MethodChannel(binding.binaryMessenger, "com.galrevex.digihaler/digihaler/bootstrap")
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "setBackgroundCallback" -> {
                    val prefs = PreferenceManager.getDefaultSharedPreferences(binding.applicationContext)
                    val editor = prefs.edit()

                    // Throws if the argument list is empty or its first element is not a Long.
                    editor.putLong(DigihalerBluetoothPlugin.CALLBACK_HANDLE_KEY, (call.arguments as ArrayList<*>).first() as Long)
                    // apply updates the in-memory preferences at once, so the service started next
                    // reads the new handle.
                    editor.apply()

                    binding.applicationContext.startService(Intent(binding.applicationContext, BluetoothService::class.java))
                    result.success(true)
                }
            }
        }
        methodChannel = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }
}
