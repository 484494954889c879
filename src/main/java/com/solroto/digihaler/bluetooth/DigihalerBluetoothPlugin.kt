/*
 * Bridges Dart code to a bound Android BluetoothService through one method channel and six event
 * channels. The method channel turns commands into calls on the service's connectionSupervisor.
 * Each event channel subscribes to one of the supervisor's observables and pushes map payloads to
 * Dart on the main thread. Every command except "initialized" and unknown names, and every listen,
 * goes through ensureServiceBind. That method runs the work at once when the service is connected,
 * and otherwise queues it and starts a bind. Channels are created in onAttachedToEngine;
 * onDetachedFromEngine clears their handlers and unbinds the service if it is bound.
 */
package com.solroto.digihaler.bluetooth

import android.content.Context
import android.content.Intent
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

class DigihalerBluetoothPlugin : FlutterPlugin {
    companion object {
        const val CALLBACK_HANDLE_KEY = "bluetooth.callback.handle"

        /**
         * One shared Moshi instance. KotlinJsonAdapterFactory lets it build adapters for Kotlin
         * classes by reflection, honouring constructor defaults and nullability.
         */
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
    }
    /**
     * The channels are nullable because they exist only between attach and detach. Detach clears
     * their handlers and sets them back to null.
     */
    private var methodChannel: MethodChannel? =  null
    private var bluetoothStateChannel: EventChannel? = null
    private var connectionStateChannel: EventChannel? = null
    private var inhalationEventChannel: EventChannel? = null
    private var deviceStateEventChannel: EventChannel? = null
    private var deviceInformationChannel: EventChannel? = null
    private var errorEventChannel: EventChannel? = null

    /**
     * Created lazily on first use and shared by every handler below, so one binding serves all
     * channels. Its connected flag decides whether work runs now or waits for the bind.
     */
    private val serviceConnection: ServiceConnection<IBluetoothService> by lazy {
        ServiceConnection<IBluetoothService>()
    }

    @Suppress("UsePropertyAccessSyntax")
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel names here and below must match the names the Dart side opens, or calls and
        // listens never arrive.
        methodChannel = MethodChannel(binding.binaryMessenger, "com.galrevex.digihaler/digihalerControl").also { channel ->
            channel.setMethodCallHandler(object : MethodChannel.MethodCallHandler {
                override fun onMethodCall(methodCall: MethodCall, result: MethodChannel.Result) {
                    // Each handled branch answers result once, from inside the bind callback. The
                    // Dart Future therefore completes only after the supervisor call has run, and
                    // never completes if the service never connects.
                    when (methodCall.method) {
                        "initialized" -> {
                            // Nothing to do here but answer.
                            result.success(null)
                        }
                        "dispose" -> {
                            ensureServiceBind(binding.applicationContext) {
                                it.service.connectionSupervisor.dispose()
                                result.success(null)
                            }
                        }
                        "connect" -> {
                            // Reading the value as Number and then converting accepts a Dart int
                            // whether it arrives as Int or Long. A missing argument makes !! throw
                            // out of onMethodCall before any bind starts.
                            val serialNumber = methodCall.argument<Number>("serialNumber")!!.toLong()
                            // A key that is not a String fails the cast here.
                            val authenticationKey = methodCall.argument<String>("authenticationKey")!!
                            // The details are built before binding, so bad arguments fail without
                            // starting a bind.
                            val details = DigihalerConnectionDetails(serialNumber, authenticationKey)
                            Log.d("Digihaler", "Looking for ${details.serialNumber}")
                            ensureServiceBind(binding.applicationContext) {
                                it.service.connectionSupervisor.connect(details)
                                result.success(null)
                            }
                        }
                        "disconnect" -> {
                            // coerceToLong accepts only Int or Long. For example, 42 as Int
                            // becomes 42L, while 42.0 as Double throws.
                            val deviceId = methodCall.argument<Any>("deviceId")!!.coerceToLong()
                            ensureServiceBind(binding.applicationContext) {
                                it.service.connectionSupervisor.disconnectAndForget(deviceId)
                                result.success(null)
                            }
                        }
                        "setForegroundState" -> {
                            // The flag arrives as a String, not a Boolean. Only the exact text
                            // "true" selects High; "True", "1" or any other string selects Low.
                            val isForeground = methodCall.argument<String>("isForeground")!!
                            val power = if (isForeground == "true")
                                ScanPower.High
                            else
                                ScanPower.Low
                            ensureServiceBind(binding.applicationContext) {
                                it.service.connectionSupervisor.setScanPower(power)
                                result.success(null)
                            }
                        }
                        "pullInhalationEvents" -> {
                            val deviceId = methodCall.argument<Any>("deviceId")!!.coerceToLong()
                            // eventUid may be absent, and null is passed on to getInhalationEvents
                            // unchanged.
                            val eventUid = methodCall.argument<Int>("eventUid")
                            ensureServiceBind(binding.applicationContext) {
                                it.service.connectionSupervisor.getInhalationEvents(deviceId, eventUid)
                                result.success(null)
                            }
                        }

                        "monitoredDevices" -> {
                            ensureServiceBind(binding.applicationContext) { connection ->
                                val devices = connection.service.connectionSupervisor.monitoredDevices()
                                // Keys are re-keyed by serial number and values turned into
                                // strings; for example, a device with serial 1234 in state X gives
                                // {1234: "X"}. If two keys share a serial number, mapKeys keeps
                                // the later entry.
                                val statesBySerialNumber = devices
                                    .mapKeys { (key, _) -> key.serialNumber }
                                    .mapValues { (_, value) -> value.toString() }
                                result.success(statesBySerialNumber)
                            }
                        }

                        else -> {
                            // Any method name not listed above is reported back to Dart as not
                            // implemented.
                            result.notImplemented()
                        }
                    }
                }
            })
        }

        bluetoothStateChannel = EventChannel(binding.binaryMessenger, "com.galrevex.digihaler/digihaler/bluetoothStates").also { channel ->
            channel.setStreamHandler(object : EventChannel.StreamHandler {
                // Holds the live subscription for this handler so that onCancel can stop it.
                var disposable: Disposable? = null
                override fun onListen(arguments: Any?, events: EventSink) {
                    ensureServiceBind(binding.applicationContext) {
                        // observeOn moves delivery to the main thread, because Flutter expects
                        // EventSink calls on the platform thread.
                        disposable = it.service.connectionSupervisor.bluetoothState()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { state ->
                                val stateString = when (state) {
                                    // The RxBleClient states are mapped to fixed strings that Dart
                                    // matches on. Any state not listed here is sent as "unknown".
                                    RxBleClient.State.BLUETOOTH_NOT_ENABLED -> "poweredOff"
                                    RxBleClient.State.READY -> "poweredOn"
                                    RxBleClient.State.BLUETOOTH_NOT_AVAILABLE -> "notAvailable"
                                    RxBleClient.State.LOCATION_PERMISSION_NOT_GRANTED -> "locationPermissionNotGranted"
                                    RxBleClient.State.LOCATION_SERVICES_NOT_ENABLED -> "locationServicesNotEnabled"
                                    else -> "unknown"
                                }
                                // Each state change is sent as a one-entry map under "state", not
                                // as a bare string.
                                events.success(mapOf("state" to stateString))
                            }
                    }
                }

                override fun onCancel(arguments: Any?) {
                    disposable?.dispose()
                }
            })
        }

        connectionStateChannel = EventChannel(binding.binaryMessenger, "com.galrevex.digihaler/digihaler/connectionStates").also { channel ->
            channel.setStreamHandler(object : EventChannel.StreamHandler {
                var disposable: Disposable? = null
                override fun onListen(arguments: Any?, events: EventSink) {
                    // Disposing any earlier subscription first means a repeated listen does not
                    // leave two subscriptions sending duplicate events.
                    disposable?.dispose()
                    ensureServiceBind(binding.applicationContext) {
                        // Each emission is destructured into a state and a device. The state goes
                        // out by its name, and the device's serial number serves as deviceId.
                        disposable = it.service.connectionSupervisor.deviceConnectedObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { (deviceState, device) ->
                                events.success(mapOf(
                                    "state" to deviceState.name,
                                    "deviceId" to device.connectionDetails.serialNumber
                                ))
                            }
                    }
                }

                override fun onCancel(arguments: Any?) {
                    disposable?.dispose()
                }
            })
        }

        inhalationEventChannel = EventChannel(binding.binaryMessenger, "com.galrevex.digihaler/digihaler/inhalationEvents").also { channel ->
            channel.setStreamHandler(object : StreamHandler {
                var disposable: Disposable? = null
                override fun onListen(arguments: Any?, events: EventSink) {
                    ensureServiceBind(binding.applicationContext) {
                        // Each emitted batch becomes one Dart event: a list with one map per
                        // inhalation event, each tagged with the batch's deviceId. An empty batch
                        // sends an empty list.
                        disposable = it.service.connectionSupervisor.inhalationEventObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { inhalationEvents ->
                                val list = inhalationEvents.events.map { event ->
                                    mapOf(
                                        "deviceId" to inhalationEvents.deviceId,
                                        "inhaleEvent" to event.toJson()
                                    )
                                }
                                events.success(list)
                            }
                    }
                }

                override fun onCancel(arguments: Any?) {
                    disposable?.dispose()
                }
            })
        }

        deviceStateEventChannel = EventChannel(binding.binaryMessenger, "com.galrevex.digihaler/digihaler/deviceState").also { channel ->
            channel.setStreamHandler(object: StreamHandler {
                var disposable: Disposable? = null
                override fun onListen(arguments: Any?, events: EventSink) {
                    ensureServiceBind(binding.applicationContext) {
                        // Each emission is destructured into a state and a device. The state is
                        // serialized with toJson, and the device's serial number serves as
                        // deviceId.
                        disposable = it.service.connectionSupervisor.deviceStateObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { (state, device) ->
                                val payload = mapOf(
                                    "deviceId" to device.connectionDetails.serialNumber,
                                    "state" to state.toJson()
                                )
                                // Every payload is written to the debug log before it is sent.
                                Log.d("Bluetooth", "Payload: $payload")
                                events.success(payload)
                            }
                    }
                }

                override fun onCancel(arguments: Any?) {
                    disposable?.dispose()
                }
            })
        }

        deviceInformationChannel = EventChannel(binding.binaryMessenger, "com.galrevex.digihaler/digihaler/deviceInformation").also { channel ->
            channel.setStreamHandler(object: StreamHandler {
                var disposable: Disposable? = null
                override fun onListen(arguments: Any?, events: EventSink) {
                    ensureServiceBind(binding.applicationContext) {
                        // The device information is serialized with toJson and sent with the
                        // deviceId carried on the emission.
                        disposable = it.service.connectionSupervisor.deviceInfoObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { deviceInformation ->
                                val payload = mapOf(
                                    "deviceId" to deviceInformation.deviceId,
                                    "deviceInformation" to deviceInformation.information.toJson()
                                )
                                Log.d("Bluetooth Device Info", "Payload: $payload")
                                events.success(payload)
                            }
                    }
                }

                override fun onCancel(arguments: Any?) {
                    disposable?.dispose()
                }
            })
        }

        errorEventChannel = EventChannel(binding.binaryMessenger, "com.galrevex.digihaler/digihaler/error").also { channel ->
            channel.setStreamHandler(object: StreamHandler {
                var disposable: Disposable? = null
                override fun onListen(arguments: Any?, events: EventSink) {
                    ensureServiceBind(binding.applicationContext) {
                        disposable = it.service.connectionSupervisor.errorObservable
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { event ->
                                val message = event.throwable.message
                                // The throwable's message can be null and is sent as is. The full
                                // stack trace is sent as text, so Dart receives both.
                                val stacktrace = Log.getStackTraceString(event.throwable)
                                val payload = mapOf(
                                    "deviceId" to event.deviceId,
                                    "message" to message,
                                    "stackTrace" to stacktrace
                                )
                                events.success(payload)
                            }
                    }
                }

                override fun onCancel(arguments: Any?) {
                    disposable?.dispose()
                }
            })
        }

    }

    /**
     * Clearing the handlers stops Dart calls and listens from reaching this instance once the
     * engine is gone; a bound service is unbound.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Unbinding is skipped when the service is not connected, because Android throws
        // IllegalArgumentException when unbinding a connection that is not registered.
        if (serviceConnection.connected) binding.applicationContext.unbindService(serviceConnection)
        // Setting the handlers to null makes later Dart calls and listens on these names go
        // unanswered by this instance. Without it, calls would still reach this instance through
        // the old handlers.
        methodChannel?.setMethodCallHandler(null)
        methodChannel = null
        bluetoothStateChannel?.setStreamHandler(null)
        bluetoothStateChannel = null
        connectionStateChannel?.setStreamHandler(null)
        connectionStateChannel = null
        inhalationEventChannel?.setStreamHandler(null)
        inhalationEventChannel = null
        deviceStateEventChannel?.setStreamHandler(null)
        deviceStateEventChannel = null
        deviceInformationChannel?.setStreamHandler(null)
        deviceInformationChannel = null
        errorEventChannel?.setStreamHandler(null)
        errorEventChannel = null
    }

    /**
     * When the service is connected, callback runs at once on the calling thread. Otherwise it is
     * handed to serviceConnection to run later and bindService is called, with BIND_AUTO_CREATE
     * starting the service if needed. Several requests made before the connection arrives each add
     * a callback and each call bindService.
     */
    fun ensureServiceBind(context: Context, callback: (ServiceConnection<IBluetoothService>)->Unit) {
        if (serviceConnection.connected) {
            callback(serviceConnection)
        } else {
            serviceConnection.addCallback {
                callback(serviceConnection)
            }
            context.bindService(Intent(context, BluetoothService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Only Long and Int pass. Any other type, such as Double or String, throws a RuntimeException
     * that names the value.
     */
    private fun Any.coerceToLong(): Long {
        return when (this) {
            is Long -> this
            is Int -> this.toLong()
            else -> throw RuntimeException("Given value $this cannot be cast to Long.")
        }
    }
}
