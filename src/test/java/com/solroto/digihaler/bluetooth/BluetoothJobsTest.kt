/*
 * Drives the Bluetooth plug-in from end to end against simulated inhalers from
 * SimulatedRxBleClient.shared. Each test builds MainActivity, registers a background callback
 * through the bootstrap channel and listens on six event channels, collecting their events by name
 * in received. It then calls the digihalerControl channel while pass advances RxJava's test
 * scheduler and the main looper together.
 */
package com.solroto.digihaler.bluetooth

import android.os.Looper
import android.preference.PreferenceManager
import com.galrevex.digihaler.MainActivity
import com.galrevex.digihaler.R
import com.galrevex.digihaler.host.AndroidHost
import com.galrevex.digihaler.host.DartSide
import com.galrevex.digihaler.host.Reply
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanSettings
import com.solroto.digihaler.inhaler.SimulatedInhaler
import com.solroto.digihaler.inhaler.SimulatedRxBleClient
import io.flutter.plugin.common.PluginRegistry
import io.flutter.view.FlutterCallbackInformation
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.time.Duration
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BluetoothJobsTest {
    private val control = "com.galrevex.digihaler/digihalerControl"
    private val key = "c2VjcmV0LWtleQ=="
    /**
     * Three events with uids 1 to 3; every simulated inhaler holds all three, so pulls are checked
     * against slices of this list.
     */
    private val events = (1..3).map {
        InhaleEvent(eventUid = it, eventTimeOffset = 1_700_000_000L + it, inhaleStartOffset = 100 * it, inhaleDuration = 900,
            inhalePeak = 40000 + it, inhalePeakOffset = 300, inhaleVolume = 1200, status = 0x81)
    }
    /**
     * One TestScheduler replaces the io, computation and main-thread schedulers, so Rx work moves
     * only when pass advances it or triggers it.
     */
    private val rx = TestScheduler()
    private val zone = TimeZone.getDefault()
    private lateinit var dart: DartSide
    private lateinit var bootstrap: Reply
    private val handle = 5_000_000_000L
    private val registries = mutableListOf<PluginRegistry>()
    private val received = mutableMapOf<String, MutableList<Any?>>()

    @Before
    fun start() {
        // UTC is fixed so that event zone offsets do not depend on the machine's zone; stop
        // restores the old zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        RxJavaPlugins.setIoSchedulerHandler { rx }
        RxJavaPlugins.setComputationSchedulerHandler { rx }
        RxAndroidPlugins.setMainThreadSchedulerHandler { rx }
        dart = DartSide(Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!)
        // As the app's Dart side does at its start: the background callback first, then the streams.
        FlutterCallbackInformation.registerCallback(handle, "bluetoothMain", "package:app/main.dart")
        BluetoothService.setPluginRegistrant { registries += it }
        bootstrap = dart.call("com.galrevex.digihaler/digihaler/bootstrap", "setBackgroundCallback", listOf(handle))
        // pass(0) lets the service start and its background engine run before the streams are
        // listened to.
        pass(0)
        listOf("connectionStates", "deviceInformation", "deviceState", "inhalationEvents", "error", "bluetoothStates").forEach { name ->
            dart.listen("com.galrevex.digihaler/digihaler/$name") { received.getOrPut(name) { mutableListOf() } += it }
        }
        pass(0)
    }

    @After
    fun stop() {
        // These scheduler hooks are process-wide, so they are reset after each test.
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
        TimeZone.setDefault(zone)
    }

    private fun pass(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        do {
            // Virtual time advances in ten-millisecond steps, each followed by the looper, so
            // timers on both sides fire in order; pass(0) still runs one zero-length step.
            val step = minOf(left, 10)
            rx.advanceTimeBy(step, TimeUnit.MILLISECONDS)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
        } while (left > 0)
        // Three rounds let work that one side posts to the other, and back again, finish before
        // the test looks.
        repeat(3) { rx.triggerActions(); looper.idle() }
    }

    private fun inhaler(serial: Long, inRange: Boolean = true) =
        SimulatedInhaler(serial, key, "HW 2.1", "SW 5.0", "Solroto", byteArrayOf(1, 2, 3), coverOpened = true, events = events)
            .also { if (inRange) SimulatedRxBleClient.shared.bringIntoRange(it) }

    /**
     * Each connect waits one virtual second, which is enough for an inhaler in range to be found
     * and connected.
     */
    private fun connect(serial: Long, authenticationKey: String = key) =
        dart.call(control, "connect", mapOf("serialNumber" to serial, "authenticationKey" to authenticationKey)).also { pass(1000) }

    /**
     * deviceId is compared as an Int, because the standard codec delivers these small serials as
     * Int.
     */
    private fun states(serial: Long) = received["connectionStates"].orEmpty()
        .map { it as Map<*, *> }.filter { it["deviceId"] == serial.toInt() }.map { it["state"] }

    /**
     * Each inhalationEvents message is a list of maps, and Moshi turns each map's inhaleEvent
     * value back into an InhaleEvent for comparison.
     */
    private fun pulledEvents() = received["inhalationEvents"].orEmpty().map { list ->
        (list as List<*>).map { DigihalerBluetoothPlugin.moshi.adapter(InhaleEvent::class.java).fromJsonValue((it as Map<*, *>)["inhaleEvent"]) }
    }

    @Test
    fun setBackgroundCallbackStartsTheServiceWithItsBackgroundEngine() {
        assertEquals(true, bootstrap.value)
        // The handle passed to setBackgroundCallback is kept in the default shared preferences.
        assertEquals(handle, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getLong(DigihalerBluetoothPlugin.CALLBACK_HANDLE_KEY, -1))
        val service = AndroidHost.running(BluetoothService::class.java)!!
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("bluetooth", notification.channelId)
        assertEquals(R.drawable.notification_icon, notification.smallIcon.resId)
        val background = DartSide(service.engine)
        assertEquals("bluetoothMain", background.callbackName)
        assertEquals(1, registries.size)
        // The background engine answers monitoredDevices on the same control channel, and nothing
        // is monitored yet.
        assertEquals(emptyMap<Any, Any>(), background.call(control, "monitoredDevices").also { pass(0) }.value)
        assertNotNull(dart.call("com.galrevex.digihaler/digihaler/bootstrap", "setBackgroundCallback", listOf<Long>()).errorCode)
    }

    @Test
    fun aServiceWithoutACallbackHandleIsDestroyedWithoutAnEngine() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().remove(DigihalerBluetoothPlugin.CALLBACK_HANDLE_KEY).commit()
        // This test passes if creating and then destroying the service without a stored handle
        // throws nothing.
        Robolectric.buildService(BluetoothService::class.java).create().destroy()
    }

    @Test
    fun connectFindsAuthenticatesAndReportsTwoInhalers() {
        inhaler(11)
        inhaler(12)
        connect(11)
        connect(12)

        // Unknown comes before Connecting for each inhaler, so every state stream starts from
        // Unknown.
        assertEquals(listOf("Unknown", "Connecting", "Connected"), states(11))
        assertEquals(listOf("Unknown", "Connecting", "Connected"), states(12))
        assertEquals(mapOf("deviceId" to 11, "deviceInformation" to mapOf("hardwareRevision" to "HW 2.1",
            "softwareRevision" to "SW 5.0", "manufacturerName" to "Solroto")), received["deviceInformation"]!![0])
        // Index 1 is the second deviceState event, which belongs to inhaler 12 because inhaler 11
        // connected first.
        assertEquals(mapOf("deviceId" to 12, "state" to mapOf("supportedDataFlag" to 1, "supportedConfigFlag" to 2,
            "inhalationContextFlag" to 3, "eventCount" to 3, "coverOpened" to true)), received["deviceState"]!![1])
        assertNotNull(dart.call(control, "connect", mapOf("authenticationKey" to key)).errorCode)
    }

    @Test
    fun aWrongKeyIsAnErrorAndADisconnection() {
        inhaler(13)
        connect(13, "d3Jvbmcta2V5")

        // A wrong key goes through Connecting to Disconnected, and an error names the device;
        // take(3) ignores any later states.
        assertEquals(listOf("Unknown", "Connecting", "Disconnected"), states(13).take(3))
        assertEquals(13, (received["error"]!!.first() as Map<*, *>)["deviceId"])
    }

    @Test
    fun pullInhalationEventsSendsTheEventsFromAUidOn() {
        inhaler(14)
        connect(14)

        // With eventUid 2 the pull sends events 2 and 3; without eventUid, the second pull sends
        // only event 3.
        dart.call(control, "pullInhalationEvents", mapOf("deviceId" to 14, "eventUid" to 2)).also { pass(1000) }
        dart.call(control, "pullInhalationEvents", mapOf("deviceId" to 14)).also { pass(1000) }

        assertEquals(listOf(events.drop(1), events.drop(2)), pulledEvents())
        assertEquals(14, ((received["inhalationEvents"]!![0] as List<*>)[0] as Map<*, *>)["deviceId"])
        assertNotNull(dart.call(control, "pullInhalationEvents", mapOf("deviceId" to 15)).errorCode)
    }

    @Test
    fun closingTheCoverPullsTheEventsAfterFiveQuietSeconds() {
        val inhaler = inhaler(16)
        connect(16)

        inhaler.setCover(false)
        // Four quiet seconds after the cover closes are not enough; two more take the total past
        // five, and then the full list is pulled.
        pass(4000)
        assertEquals(emptyList<Any>(), pulledEvents())
        assertEquals(false, ((received["deviceState"]!!.last() as Map<*, *>)["state"] as Map<*, *>)["coverOpened"])
        pass(2000)
        assertEquals(listOf(events), pulledEvents())
    }

    @Test
    fun aFailedCrcAsksAgainFromTheLastGoodEvent() {
        val inhaler = inhaler(17)
        connect(17)
        // The notification for event 2 is damaged, so the first pull delivers only event 1, and
        // the retry from event 1 delivers all three.
        inhaler.damageInhaleEventNotification(2)

        dart.call(control, "pullInhalationEvents", mapOf("deviceId" to 17, "eventUid" to 1)).also { pass(2000) }

        assertEquals(listOf(events.take(1), events), pulledEvents())
    }

    @Test
    fun monitoredDevicesMapsSerialNumbersToStates() {
        inhaler(18)
        inhaler(19, inRange = false)
        connect(18)
        connect(19)

        // Inhaler 19 is never in range, so it stays Unknown but is still listed.
        assertEquals(mapOf(18 to "Connected", 19 to "Unknown"), dart.call(control, "monitoredDevices").value)
    }

    @Test
    fun setForegroundStateChoosesTheScanMode() {
        // connect starts scanning even with no inhaler in range, in low-power mode by default.
        connect(20)
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, SimulatedRxBleClient.shared.scanMode)

        dart.call(control, "setForegroundState", mapOf("isForeground" to "true")).also { pass(0) }
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, SimulatedRxBleClient.shared.scanMode)
        dart.call(control, "setForegroundState", mapOf("isForeground" to "false")).also { pass(0) }
        assertEquals(ScanSettings.SCAN_MODE_LOW_POWER, SimulatedRxBleClient.shared.scanMode)
    }

    @Test
    fun aRefusedScanIsReportedAndScanningResumesAfterThirtySeconds() {
        connect(24)
        // Each change of the scan power starts a scan; Android refuses a sixth start within 30 seconds.
        repeat(5) { dart.call(control, "setForegroundState", mapOf("isForeground" to "${it % 2 == 0}")).also { pass(0) } }
        // Five alternating power changes follow connect's own scan, making six starts in all; the
        // refused start is reported once, with deviceId 0.
        assertEquals(0, (received["error"]!!.single() as Map<*, *>)["deviceId"])

        inhaler(24)
        // After more than thirty seconds, scanning resumes and finds inhaler 24, which is in range
        // by now.
        pass(31_000)
        assertEquals(listOf("Unknown", "Connecting", "Connected"), states(24))
    }

    @Test
    fun disconnectForgetsTheInhaler() {
        inhaler(21)
        connect(21)

        assertTrue(dart.call(control, "disconnect", mapOf("deviceId" to 21)).also { pass(1000) }.answered)
        dart.call(control, "setForegroundState", mapOf("isForeground" to "true")).also { pass(1000) }

        // disconnect sends Disconnected and forgets the inhaler, so the later foreground scan does
        // not reconnect it.
        assertEquals(listOf("Unknown", "Connecting", "Connected", "Disconnected"), states(21))
        assertEquals(emptyMap<Any, Any>(), dart.call(control, "monitoredDevices").value)
        // A deviceId given as a string is rejected.
        assertNotNull(dart.call(control, "disconnect", mapOf("deviceId" to "21")).errorCode)
    }

    @Test
    fun bluetoothStatesFollowTheAdapter() {
        connect(22)
        SimulatedRxBleClient.shared.setAdapterState(RxBleClient.State.BLUETOOTH_NOT_ENABLED)
        pass(0)

        // The first state is poweredOn, and BLUETOOTH_NOT_ENABLED arrives as poweredOff.
        assertEquals(listOf(mapOf("state" to "poweredOn"), mapOf("state" to "poweredOff")), received["bluetoothStates"])
    }

    @Test
    fun disposeStopsScanningAndDropsTheDevices() {
        val inhaler = inhaler(23)
        connect(23)

        assertTrue(dart.call(control, "dispose").answered)
        // After dispose no scan mode is set and the inhaler has no connection.
        assertNull(SimulatedRxBleClient.shared.scanMode)
        assertNull(inhaler.connection)
    }
}
