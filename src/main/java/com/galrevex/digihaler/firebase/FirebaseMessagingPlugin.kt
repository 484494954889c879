/*
 * Connects Dart calls on the firebase_messaging channel to Firebase Messaging. It fetches the
 * instance-id token, subscribes to and unsubscribes from topics, and saves two Dart callback
 * handles that NotificationPumpService later reads to start its background engine and route
 * messages. The handler is registered in onAttachedToEngine and removed in onDetachedFromEngine,
 * which also clears the stored channel.
 */
package com.galrevex.digihaler.firebase

import android.content.Context
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray

class FirebaseMessagingPlugin : FlutterPlugin {

    private var methodChannel: MethodChannel? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // With the JSON codec, array arguments decode as JSONArray, and the casts in the
        // storeDispatchCallback and registerMessageListener branches depend on that.
        val channel = MethodChannel(binding.binaryMessenger, "com.galrevex.digihaler/firebase_messaging", JSONMethodCodec.INSTANCE)
        channel.setMethodCallHandler(object : MethodChannel.MethodCallHandler {

            override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                when (call.method) {
                    "getToken" -> {
                        getToken(result)
                    }
                    "subscribeToTopic" -> {
                        // Success is returned right away, without waiting for the subscription
                        // task to complete.
                        FirebaseMessaging.getInstance().subscribeToTopic(call.arguments as String)
                        result.success(null)
                    }
                    "unsubscribeFromTopic" -> {
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(call.arguments as String)
                        result.success(null)
                    }
                    "storeDispatchCallback" -> {
                        storeDispatchCallback(binding.applicationContext, call.arguments as JSONArray, result)
                    }
                    "registerMessageListener" -> {
                        storeMessageReceivedCallback(binding.applicationContext, call.arguments as JSONArray, result)
                    }
                    else -> {
                    }
                }
            }
        })

        methodChannel = channel
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
    }

    private fun storeDispatchCallback(context: Context, arguments: JSONArray, result: MethodChannel.Result) {
        // The handle must be the first array element; getLong(0) throws JSONException if the array
        // is empty or that element is not a number.
        NotificationPumpService.setCallbackDispatcher(context, arguments.getLong(0))
        result.success(null)
    }

    private fun storeMessageReceivedCallback(context: Context, arguments: JSONArray, result: MethodChannel.Result) {
        NotificationPumpService.setCallbackMessageListener(context, arguments.getLong(0))
        result.success(null)
    }

    private fun getToken(result: MethodChannel.Result) {
        val instanceId = FirebaseInstanceId.getInstance()
        // The token comes back asynchronously, so the Result is answered inside the completion
        // listener rather than when getToken returns.
        instanceId.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if (!task.isSuccessful) {
                   result.error("", "", "")
                   return
                }
                result.success(task.result?.token)
            }
        })
    }

}
