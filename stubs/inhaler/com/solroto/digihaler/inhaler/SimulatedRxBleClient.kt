// Stand-in for RxAndroidBle's client over the phone's Bluetooth adapter, with simulated inhalers in
// range instead of a radio. BluetoothService gets it from RxBleClient.create, through
// ShadowRxBleClient.
package com.solroto.digihaler.inhaler

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.os.ParcelUuid
import android.util.SparseArray
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.RxBleScanResult
import com.polidea.rxandroidble2.Timeout
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.BackgroundScanner
import com.polidea.rxandroidble2.scan.IsConnectable
import com.polidea.rxandroidble2.scan.ScanCallbackType
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanRecord
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import com.solroto.digihaler.bluetooth.DIGIHALER_SERVICE
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.Date
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.robolectric.RuntimeEnvironment

/**
 * Imitates RxAndroidBle's client without a radio: scans report the simulated inhalers put into
 * range, the adapter state changes only through setAdapterState, and each Robolectric application
 * gets one shared instance.
 */
class SimulatedRxBleClient : RxBleClient() {
    private val inRange = CopyOnWriteArrayList<SimulatedInhaler>()
    private val arrivals = PublishSubject.create<SimulatedInhaler>()
    private val scanModes = CopyOnWriteArrayList<Int>()
    private val stateChanges = PublishSubject.create<State>()
    private val scanStarts = CopyOnWriteArrayList<Long>()

    @Volatile
    private var adapterState = State.READY

    /** The scan mode of the scan that runs, or null when none runs. */
    val scanMode: Int? get() = scanModes.lastOrNull()

    fun bringIntoRange(inhaler: SimulatedInhaler) {
        inRange += inhaler
        arrivals.onNext(inhaler)
    }

    fun setAdapterState(state: State) {
        adapterState = state
        stateChanges.onNext(state)
    }

    override fun getState(): State = adapterState

    override fun observeStateChanges(): Observable<State> = stateChanges.hide()

    // A scan reports the inhalers in range when it starts, each one that comes into range, and
    // then each advertisement of an inhaler that is not connected. As on Android, a sixth scan
    // start within 30 seconds fails.
    override fun scanBleDevices(scanSettings: ScanSettings, vararg scanFilters: ScanFilter): Observable<ScanResult> = Observable.defer {
        val now = Schedulers.computation().now(TimeUnit.MILLISECONDS)
        scanStarts.removeAll { it <= now - SCAN_WINDOW_MS }
        if (scanStarts.size >= 5) {
            return@defer Observable.error(BleScanException(BleScanException.UNDOCUMENTED_SCAN_THROTTLE, Date(scanStarts.first() + SCAN_WINDOW_MS)))
        }
        scanStarts += now
        val advertisements = Observable.interval(ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS).startWith(0L)
            .flatMapIterable { inRange.filter { it.connection == null } }
        // Only the service UUID of each filter is checked and scan settings other than the mode
        // are ignored, unlike RxAndroidBle, which matches every field of a ScanFilter.
        Observable.merge(advertisements, arrivals)
            .filter { scanFilters.isEmpty() || scanFilters.any { it.serviceUuid == null || it.serviceUuid == ParcelUuid(DIGIHALER_SERVICE) } }
            .map { ScanResult(SimulatedRxBleDevice(it), -60, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, Advertisement(it), IsConnectable.CONNECTABLE) }
            .doOnSubscribe { scanModes += scanSettings.scanMode }
            .doFinally { scanModes.remove(scanSettings.scanMode) }
    }

    /** An inhaler advertises its service, and the lowest five bytes of its serial number under id 718. */
    private class Advertisement(private val inhaler: SimulatedInhaler) : ScanRecord {
        override fun getServiceUuids() = listOf(ParcelUuid(DIGIHALER_SERVICE))
        override fun getManufacturerSpecificData() = SparseArray<ByteArray>().apply { put(718, inhaler.advertisedSerial) }
        override fun getManufacturerSpecificData(manufacturerId: Int): ByteArray? = manufacturerSpecificData.get(manufacturerId)
        override fun getAdvertiseFlags() = 0x06
        override fun getServiceSolicitationUuids() = emptyList<ParcelUuid>()
        override fun getServiceData() = emptyMap<ParcelUuid, ByteArray>()
        override fun getServiceData(serviceDataUuid: ParcelUuid): ByteArray? = null
        override fun getTxPowerLevel() = Int.MIN_VALUE
        override fun getDeviceName() = "Digihaler"
        override fun getBytes() = ByteArray(0)
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app")
    /**
     * Throws here, unlike RxAndroidBle, which returns a device for the given MAC address.
     */
    override fun getBleDevice(macAddress: String): RxBleDevice = unsupported()
    override fun getBondedDevices(): Set<RxBleDevice> = unsupported()
    override fun getConnectedPeripherals(): Set<RxBleDevice> = unsupported()
    override fun scanBleDevices(vararg filterServiceUUIDs: UUID): Observable<RxBleScanResult> = unsupported()
    override fun getBackgroundScanner(): BackgroundScanner = unsupported()
    /**
     * Always true in this stub, unlike RxAndroidBle, which checks the permissions actually
     * granted.
     */
    override fun isScanRuntimePermissionGranted() = true
    override fun isConnectRuntimePermissionGranted() = true
    override fun getRecommendedScanRuntimePermissions() = emptyArray<String>()
    override fun getRecommendedConnectRuntimePermissions() = emptyArray<String>()

    companion object {
        const val ADVERTISING_INTERVAL_MS = 500L
        private const val SCAN_WINDOW_MS = 30_000L

        private var application: Application? = null
        private var adapter = SimulatedRxBleClient()

        /** The phone's one adapter; Robolectric starts each test on a new phone, in a new application. */
        @JvmStatic
        val shared: SimulatedRxBleClient
            @Synchronized get() {
                if (application !== RuntimeEnvironment.getApplication()) {
                    application = RuntimeEnvironment.getApplication()
                    adapter = SimulatedRxBleClient()
                }
                return adapter
            }
    }
}

/** A simulated inhaler as a scan finds it; connecting runs a new connection to it. */
class SimulatedRxBleDevice(private val inhaler: SimulatedInhaler) : RxBleDevice {
    /**
     * autoConnect is ignored, and a second connection to the same inhaler does not fail, unlike
     * RxAndroidBle, which signals BleAlreadyConnectedException.
     */
    override fun establishConnection(autoConnect: Boolean): Observable<RxBleConnection> = Observable.create { emitter ->
        val connection = SimulatedConnection(inhaler) { emitter.tryOnError(it) }
        inhaler.connection = connection
        emitter.setCancellable(connection::close)
        emitter.onNext(connection)
    }

    override fun getMacAddress() = inhaler.macAddress
    override fun getName() = "Digihaler"

    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app")
    override fun observeConnectionStateChanges(): Observable<RxBleConnection.RxBleConnectionState> = unsupported()
    override fun getConnectionState(): RxBleConnection.RxBleConnectionState = unsupported()
    override fun establishConnection(autoConnect: Boolean, operationTimeout: Timeout): Observable<RxBleConnection> = unsupported()
    override fun getBluetoothDevice(): BluetoothDevice = unsupported()
}
