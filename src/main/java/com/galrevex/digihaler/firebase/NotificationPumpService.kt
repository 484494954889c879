/*
 * Runs a headless Flutter engine that takes message maps from DigihalerMessagingService and
 * forwards them to Dart. On the first start it reads the dispatcher handle saved by
 * FirebaseMessagingPlugin. After a 10000 ms delay on the main thread it creates the engine, runs
 * that Dart callback and opens the background channel. Messages that arrive before Dart calls
 * "initialized" wait in messageQueue, and later ones are sent at once along with the listener
 * handle. All of this state lives in the companion object, so service instances share it, and a
 * "shutdown" call resets it so the next message starts a new engine.
 */
package com.galrevex.digihaler.firebase

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterCallbackInformation
import io.flutter.view.FlutterMain
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicBoolean

class NotificationPumpService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        return  null
    }

    /**
     * Returns -1 when setCallbackDispatcher has never stored a handle; ensureBackgrounding treats
     * -1 as unable to start.
     */
    private fun getCallbackDispatchHandle() : Long {
        val prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
        return prefs.getLong(CALLBACK_DISPATCHER_HANDLE_KEY, -1)
    }

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        Log.d("Firebase", "onStartCommand")
        Log.d("Firebase", "Service Started: " + serviceStarted.get())

        // A missing extra, or one that is not a map, becomes an empty map, so it is still queued
        // or dispatched like any other message.
        var remoteMessage = intent.getSerializableExtra("remoteMessage") as? Map<String, Any?> ?: hashMapOf()
        if (!serviceStarted.get()) {
            // The background engine has not finished initializing.  Save the
            // message for later processing.
            Log.d("Firebase", "Message received, but not initialized.  Queueing.")
            messageQueue.add(remoteMessage)
            // Posting runs the setup on the main looper; while a start is pending, the
            // flutterViewStarting check stops a second one from being scheduled.
            handler.post(Runnable {
                ensureBackgrounding()
            })
        } else {
            // Dispatch the message immediately.
            invokeDispatcher(remoteMessage)
        }
        // With START_NOT_STICKY, the system does not recreate the service with this intent if the
        // process is killed.
        return START_NOT_STICKY
    }

    override fun onCreate() {
        Log.d("Firebase", "onCreate")
        super.onCreate()
        // onCreate runs before the first onStartCommand, so startup is usually already scheduled
        // by the time the first message is queued.
        ensureBackgrounding()

        // Companion fields live for the whole process, so this is read once, and
        // setCallbackMessageListener keeps it current. It is -1 when no listener was registered.
        if (messageListenerHandle ==null) {
            val prefs = getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
            messageListenerHandle = prefs.getLong(CALLBACK_MESSAGE_LISTENER_HANDLE_KEY, -1)
        }
    }

    private fun ensureBackgrounding() {
        var context = this
        // Both early returns prevent a second engine: engine is set once the delayed runnable
        // runs, and serviceStarted is set once Dart reports initialized.
        if (engine != null) {
            return
        }
        if (serviceStarted.get()) {
            return
        }

        val dispatchHandle : Long = getCallbackDispatchHandle()
        if (dispatchHandle == -1L) {
            Log.e("Firebase","Failed to find callback handle")
            return
        }

        val appBundlePath = FlutterMain.findAppBundlePath(context)
        val flutterCallback : FlutterCallbackInformation = FlutterCallbackInformation.lookupCallbackInformation(dispatchHandle);

        // Create the background Flutter engine and its method channel.
        val bgRunnable = object : Runnable {
            override fun run() {
                engine = FlutterEngine(context)
                // Without a bundle path the engine is still created, but no Dart code runs and no
                // channel is opened.
                if (appBundlePath != null) {
                    Log.i("Firebase", "Starting backgrounded FlutterView")
                    // If setPluginRegistrant supplied a registrant, it registers plugins on this
                    // engine through the shim registry before the Dart callback runs.
                    pluginRegistrantCallback?.registerWith(ShimPluginRegistry(engine!!))
                    engine!!.dartExecutor.executeDartCallback(DartExecutor.DartCallback(context.assets, appBundlePath, flutterCallback))
                    // The channel is set up in the same main-thread runnable that starts the Dart
                    // callback, and Dart's later "initialized" call on it is what releases the
                    // queue.
                    backgroundChannel = MethodChannel(engine!!.dartExecutor, "com.galrevex.digihaler/firebase_messaging_background", JSONMethodCodec.INSTANCE)
                    backgroundChannel?.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
                        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
                            when (call.method) {
                                "initialized" -> {
                                    onDartInitialized(result)
                                }
                                "shutdown" -> {
                                    onDartShutdown(result)
                                }
                                else -> {

                                }
                            }
                        }
                    })
                }
            }
        }

        // The flag is set here and cleared only in onShutdown, so at most one delayed start is
        // pending at a time.
        if (!flutterViewStarting.get()) {
            flutterViewStarting.set(true)
            handler.postDelayed(bgRunnable, 10000)
        }
    }

    private  fun onInitialized() {
        serviceStarted.set(true)

        // Dispatch messages queued before initialization.
        for (msg in messageQueue) {
            // Each call posts the send to the main handler, so queued messages go out in arrival
            // order; the list is cleared only after all of them are posted.
            invokeDispatcher(msg)
        }
        messageQueue.clear()
    }

    private fun onShutdown() {
        // Runs on the main looper like engine creation; resetting engine and both flags lets a
        // later onCreate or onStartCommand schedule a fresh engine.
        handler.post(Runnable {
            if (engine != null) {
                engine!!.destroy()
            }
            engine = null
            serviceStarted.set(false)
            flutterViewStarting.set(false)
            stopSelf()
        })
    }

    // Called when the background Dart isolate reports "initialized".
    internal fun onDartInitialized(result: MethodChannel.Result) {
        onInitialized()
        result.success(null)
    }

    // Called when the background Dart isolate reports "shutdown".
    internal fun onDartShutdown(result: MethodChannel.Result) {
        Log.d("Firebase", "onDartShutdown")
        onShutdown()
        result.success(null)
    }

    companion object {
        const val CALLBACK_DISPATCHER_HANDLE_KEY = "callback.dispatcher.handle"
        const val CALLBACK_MESSAGE_LISTENER_HANDLE_KEY = "callback.message.listener.handle"
        const val SHARED_PREFS_KEY : String = "com.galrevex.digihaler.firebase_messaging"

        /**
         * A single main-looper handler for all instances; engine creation, shutdown and every
         * channel invoke go through it, so all of them run on the main thread.
         */
        private val handler: Handler = Handler(Looper.getMainLooper())

        var pluginRegistrantCallback : PluginRegistry.PluginRegistrantCallback? = null

        var backgroundChannel: MethodChannel? = null
        var engine : FlutterEngine? = null
        // Whether the flutter engine is starting.
        val flutterViewStarting : AtomicBoolean = AtomicBoolean(false)

        // Whether the engine has completed initialization.
        val serviceStarted : AtomicBoolean = AtomicBoolean(false)
        /**
         * Sent as the first element with every message; it stays null until onCreate reads it or
         * setCallbackMessageListener sets it.
         */
        var messageListenerHandle : Long? = null

        val messageQueue : MutableList<Map<String, Any?>> = Collections.synchronizedList(LinkedList<Map<String, Any?>>())

        fun setPluginRegistrant(callback: PluginRegistry.PluginRegistrantCallback) {
            pluginRegistrantCallback = callback
        }

        fun setCallbackDispatcher(context: Context, callbackHandle : Long) {
            Log.i("Firebase", "Setting callback dispatcher: " + callbackHandle)
            val prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
            // apply writes to disk asynchronously but updates the in-memory preferences at once,
            // so a later getCallbackDispatchHandle in this process sees the new handle.
            prefs.edit().putLong(CALLBACK_DISPATCHER_HANDLE_KEY, callbackHandle).apply()
        }

        fun setCallbackMessageListener(context: Context, callbackHandle: Long) {
            Log.i("Firebase", "Setting callback message listener: " + callbackHandle)
            val prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE)
            prefs.edit().putLong(CALLBACK_MESSAGE_LISTENER_HANDLE_KEY, callbackHandle).apply()
            // The cached field is updated as well, so messages sent after this carry the new
            // handle without rereading preferences.
            messageListenerHandle = callbackHandle
        }

        // Sends the message and the listener handle to the background Dart isolate.
        private fun invokeDispatcher(message: Map<String, Any?>) {
            // If there is no channel yet, the message is only logged and is not added to
            // messageQueue.
            if (backgroundChannel == null) {
                Log.e("Firebase", "No background channel available for message.")
                return
            }

            Log.d("Firebase", "Invoking background for message.")
            handler.post(object : Runnable {
                override fun run() {
                    // The arguments are a two-element list, listener handle first and message map
                    // second, encoded by the channel's JSON codec.
                    backgroundChannel?.invokeMethod("",
                            listOf(messageListenerHandle, message))
                }
            })
        }
    }
}
