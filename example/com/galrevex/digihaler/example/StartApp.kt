// The start command: launches MainActivity under Robolectric, as the app's users start it, with the
// engine and its six plug-ins, and plays the app's Dart side from a calls file, printing every reply
// and event that comes back. It does the host's part (Android's and the Dart side's) and no more.
package com.galrevex.digihaler.example

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.galrevex.digihaler.MainActivity
import com.galrevex.digihaler.firebase.DigihalerMessagingService
import com.galrevex.digihaler.firebase.NotificationPumpService
import com.galrevex.digihaler.host.AndroidHost
import com.galrevex.digihaler.host.DartSide
import com.google.firebase.messaging.RemoteMessage
import com.polidea.rxandroidble2.RxBleClient
import com.solroto.digihaler.bluetooth.BluetoothService
import com.solroto.digihaler.bluetooth.DigihalerBluetoothPlugin
import com.solroto.digihaler.bluetooth.InhaleEvent
import com.solroto.digihaler.inhaler.SimulatedInhaler
import com.solroto.digihaler.inhaler.SimulatedRxBleClient
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.JSONMethodCodec
import io.flutter.plugin.common.StandardMethodCodec
import io.flutter.view.FlutterCallbackInformation
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

private const val CALLS_PROPERTY = "digihaler.calls"

fun main(args: Array<String>) {
    System.setProperty(CALLS_PROPERTY, File(args.firstOrNull() ?: "example/calls.txt").absolutePath)
    // Robolectric gives its Android only to a JUnit runner, so the app is started through one.
    val result = JUnitCore().run(StartApp::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() = Player(File(System.getProperty(CALLS_PROPERTY))).play()
}

/**
 * Lines of the calls file, one call a line:
 * - `<channel> <method> <JSON arguments>` sends a method call and prints its reply;
 * - `listen <channel>` prints that event channel's events from then on;
 * - `wait <ms>` lets that much time pass on the main looper;
 * - `callback <handle> <name>` registers a Dart callback under a handle, as Dart's PluginUtilities does;
 * - `inhaler <JSON>` puts a simulated inhaler in range (serialNumber, authenticationKey, hardwareRevision,
 *   softwareRevision, manufacturerName, coverOpened, events);
 * - `adapter <state>` changes the Bluetooth adapter's state (READY, BLUETOOTH_NOT_ENABLED, ...);
 * - `push <JSON>` delivers a push message (from, messageId, data) to DigihalerMessagingService;
 * - `permission <granted|denied>` answers the permission dialog that the app opened last;
 * - `cover <serialNumber> <opened|closed>` opens or closes a simulated inhaler's cover;
 * - `secure <true|false>` sets whether a PIN, pattern or password secures the phone;
 * - `location <on|off>` turns the phone's location switch on or off;
 * - `@push <channel> <method> <JSON arguments>` speaks as the Dart side of the push background engine
 *   (`@bluetooth`, of BluetoothService's).
 * Each engine's Dart side prints what the platform side sends it on a channel that it calls.
 */
class Player(private val calls: File) {
    private val looper = shadowOf(Looper.getMainLooper())
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val main = DartSide(activity.flutterEngine!!)
    private val diagnosticLog = File(activity.filesDir.parentFile, "app_flutter/diagnostic.log")

    fun play() {
        println("MainActivity started")
        calls.readLines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            println("> $line")
            log(line)
            val (kind, rest) = line.split(Regex("\\s+"), 2).let { it[0] to it.getOrElse(1) { "" } }
            when (kind) {
                "wait" -> pass(rest.toLong())
                "listen" -> main.listen(rest, codec(rest)) { println("  $rest: $it") }
                "callback" -> rest.split(Regex("\\s+")).let { (handle, name) ->
                    FlutterCallbackInformation.registerCallback(handle.toLong(), name, "package:digihaler/main.dart")
                }
                "inhaler" -> SimulatedRxBleClient.shared.bringIntoRange(inhaler(JSONObject(rest)).also { inhalers[it.serialNumber] = it })
                "cover" -> rest.split(Regex("\\s+")).let { (serialNumber, cover) ->
                    inhalers.getValue(serialNumber.toLong()).setCover(cover == "opened")
                }
                "permission" -> answerPermissionDialog(rest == "granted")
                "secure" -> shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(rest.toBoolean())
                "location" -> shadowOf(activity.getSystemService(LocationManager::class.java)).setLocationEnabled(rest == "on")
                "adapter" -> SimulatedRxBleClient.shared.setAdapterState(RxBleClient.State.valueOf(rest))
                "push" -> JSONObject(rest).let { message ->
                    val data = message.optJSONObject("data")?.let { plain(it) as Map<*, *> }.orEmpty()
                    AndroidHost.service(DigihalerMessagingService::class.java).onMessageReceived(RemoteMessage(
                        message.optString("from"), null, message.optString("messageId"), null,
                        data.entries.associate { (key, value) -> "$key" to "$value" }))
                }
                "@push", "@bluetooth" -> background(kind)?.let { call(it, rest, kind) } ?: println("  no $kind engine runs")
                else -> call(main, line)
            }
            pass(0)
        }
        val buckets = TransferUtility.bucketDir(activity, "")
        buckets.walk().filter { it.isFile }.forEach { println("S3 stand-in holds ${it.relativeTo(buckets)}, ${it.length()} bytes") }
    }

    // The app's Dart side keeps a diagnostic log of what it does, in app_flutter/ beside files/.
    private fun log(line: String) {
        diagnosticLog.parentFile.mkdirs()
        diagnosticLog.appendText("$line\n")
    }

    private fun codec(channel: String) =
        if (channel.contains("firebase_messaging")) JSONMethodCodec.INSTANCE else StandardMethodCodec.INSTANCE

    private val inhalers = mutableMapOf<Long, SimulatedInhaler>()
    private var answeredRequest: ShadowActivity.PermissionsRequest? = null

    // The user answers the dialog; on a grant Android grants the permissions, and either way it
    // hands the activity the result for that request's code and permissions, as the dialog's result.
    private fun answerPermissionDialog(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answeredRequest }
            ?: return println("  no permission dialog is open")
        answeredRequest = request
        val permissions = request.requestedPermissions
        if (granted) shadowOf(activity.application).grantPermissions(*permissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", permissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(permissions.size) { result })
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
    }

    private val engines = mutableMapOf<String, FlutterEngine>()
    private val printing = mutableSetOf<Pair<FlutterEngine, String>>()

    private fun background(name: String): DartSide? = when (name) {
        "@push" -> NotificationPumpService.engine
        else -> AndroidHost.running(BluetoothService::class.java)?.let { runCatching { it.engine }.getOrNull() }
    }?.let(::DartSide)

    private fun inhaler(json: JSONObject) = SimulatedInhaler(json.getLong("serialNumber"), json.getString("authenticationKey"),
        json.optString("hardwareRevision"), json.optString("softwareRevision"), json.optString("manufacturerName"),
        coverOpened = json.optBoolean("coverOpened"),
        events = json.optJSONArray("events")?.let { events ->
            (0 until events.length()).map { eventAdapter.fromJson(events.getJSONObject(it).toString())!! }
        }.orEmpty())

    private val eventAdapter = DigihalerBluetoothPlugin.moshi.adapter(InhaleEvent::class.java)

    private fun call(dart: DartSide, line: String, engine: String = "main") {
        val (channel, method, arguments) = (line.split(Regex("\\s+"), 3) + "null").let { Triple(it[0], it[1], it[2]) }
        val codec = codec(channel)
        // The engine's Dart side also answers what the platform side sends it there.
        if (printing.add(dart.engine to channel)) {
            dart.handle(channel, codec) { println("  $engine Dart side receives $channel ${it.method} ${it.arguments}") }
        }
        val json = JSONTokener(arguments).nextValue()
        dart.call(channel, method, if (codec == JSONMethodCodec.INSTANCE) json else plain(json), codec) {
            println("  $channel $method → $it")
        }
    }

    // JSON arguments as the standard codec hands them: lists, maps, numbers, strings.
    private fun plain(json: Any?): Any? = when (json) {
        JSONObject.NULL -> null
        is JSONArray -> (0 until json.length()).map { plain(json.get(it)) }
        is JSONObject -> json.keys().asSequence().associateWith { plain(json.get(it)) }
        else -> json
    }

    // Time passes on the main looper in steps, beside the app's own threads.
    private fun pass(ms: Long) {
        var left = ms
        do {
            val step = minOf(left, 10)
            if (step > 0) Thread.sleep(step)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
        looper.idle()
        mapOf("push" to NotificationPumpService.engine, "bluetooth" to background("@bluetooth")?.engine).forEach { (name, engine) ->
            if (engine != null && engines.put(name, engine) !== engine) {
                println("  $name background engine started, running Dart callback ${DartSide(engine).callbackName}")
            }
        }
        generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("  started activity: ${describe(it)}") }
    }

    private fun describe(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            ?: return "${intent.action}"
        val stream = inner.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)
        return "${intent.action} \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": ${inner.action} $stream"
    }
}
