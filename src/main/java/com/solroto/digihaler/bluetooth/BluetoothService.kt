/*
 * Foreground Android service that owns the BLE client and a ConnectionSupervisor, forwards connect
 * and disconnect requests to it, and hands itself to clients through ServiceBinder. On creation it
 * installs a process-wide RxJava error handler, builds the client and supervisor, tries to start a
 * headless Flutter engine from the callback handle saved in preferences, and then posts a
 * minimal-priority notification to run in the foreground. connect, disconnect and onDestroy all
 * need the supervisor to exist.
 */
package com.solroto.digihaler.bluetooth

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.preference.PreferenceManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.exceptions.BleException
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.shim.ShimPluginRegistry
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterCallbackInformation
import io.flutter.view.FlutterMain
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

class BluetoothService : Service(), IBluetoothService {
    companion object {
        // Registers the plugins of the background engine.
        var pluginRegistrantCallback: PluginRegistry.PluginRegistrantCallback? = null

        fun setPluginRegistrant(callback: PluginRegistry.PluginRegistrantCallback) {
            pluginRegistrantCallback = callback
        }
    }
    private lateinit var rxBleClient: RxBleClient
    lateinit var _connectionSupervisor: ConnectionSupervisor

    /**
     * Throws instead of returning null, so calls that arrive before onCreate fail with a
     * RuntimeException.
     */
    override val connectionSupervisor get()
        = if (this::_connectionSupervisor.isInitialized) _connectionSupervisor
            else throw RuntimeException("Access to ConnectionSupervisor before it has been initialized.")

    /**
     * Read from preferences on every access; -1 is returned when no handle has been stored.
     */
    private val callbackHandle: Long
        get() {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)

            return prefs.getLong(DigihalerBluetoothPlugin.CALLBACK_HANDLE_KEY, -1)
        }

    override fun connect(details: DigihalerConnectionDetails) {
        connectionSupervisor.connect(details)
    }

    override fun disconnect(deviceId: Long) {
        connectionSupervisor.disconnectAndForget(deviceId)
    }

    override fun onCreate() {
        super.onCreate()

        Log.d("BluetoothService", "Start")

        // Suppress crashes on RxBleConnection unsubscription
        RxJavaPlugins.setErrorHandler { e ->
            if (e is UndeliverableException && e.cause is BleException) {
                return@setErrorHandler // ignore undeliverable BleExceptions
            }
            throw e // throw other exceptions
        }

        rxBleClient = RxBleClient.create(this)
        _connectionSupervisor = ConnectionSupervisor(rxBleClient)

        ensureBackgrounding()
        // The service still goes to the foreground when no engine could be started.
        buildNotification()
    }

    override fun onDestroy() {
        connectionSupervisor.dispose()
        // No engine exists when ensureBackgrounding found no callback handle.
        if (this::engine.isInitialized) engine.destroy()
        super.onDestroy()
    }

    override fun onBind(intent: Intent): IBinder {
        return ServiceBinder(this)
    }


    lateinit var engine: FlutterEngine
    private fun ensureBackgrounding() {
        // Guards against creating a second engine if this is called again.
        if (this::engine.isInitialized)
            return

        val bundlePath = FlutterMain.findAppBundlePath(this)

        val info: FlutterCallbackInformation = try {
            // A lookup failure leaves engine uninitialized and skips starting Dart entirely.
            FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
        } catch (e: Exception) {
            Log.e("Bluetooth", "Failed to find callback handle")
            return
        }
        engine = FlutterEngine(this)

        // With no app bundle path, the engine exists but no plugins are registered and no Dart
        // entry point runs.
        if (bundlePath != null) {
            Log.i("Bluetooth", "Starting backgrounded FlutterView")
            // Plugins from the registrant callback are added before DigihalerBluetoothPlugin, so
            // both are in place before the Dart callback executes.
            pluginRegistrantCallback?.registerWith(ShimPluginRegistry(engine))
            engine.plugins.add(DigihalerBluetoothPlugin())
            engine.dartExecutor.executeDartCallback(DartExecutor.DartCallback(assets, bundlePath, info))
        }
    }

    private fun buildNotification() {
        // Notification channels exist only from API 26; on older versions the channel id passed to
        // the builder is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }

        val notification = NotificationCompat.Builder(this, "bluetooth")
            .setContentTitle("Digihaler")
            .setContentText("Monitoring Digihalers")
            .setSmallIcon(R.drawable.notification_icon)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

        // startForeground needs a non-zero notification id, as 100 is.
        startForeground(100, notification)
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel.
        val importance = NotificationManager.IMPORTANCE_MIN
        // The id must match the one given to NotificationCompat.Builder, and IMPORTANCE_MIN keeps
        // the notification low in the shade.
        val mChannel = NotificationChannel("bluetooth", "Bluetooth", importance)

        // Register the channel with the system.
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(mChannel)
    }
}
