package com.solroto.digihaler.bluetooth

import android.os.ParcelUuid
import android.util.Log
import com.polidea.rxandroidble2.RxBleClient
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanResult
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Responsible for scanning and connecting to digihaler devices and monitoring their state.
 */
class ConnectionSupervisor(internal val rxBleClient: RxBleClient) {

  private val monitoringDevices = mutableListOf<DigihalerConnectionDetails>()
  internal val activeDevices = mutableListOf<DigihalerDevice>()
  private val disposable = CompositeDisposable()

  /**
   * Starts at Low so that combineLatest in the scanner emits as soon as the adapter state is
   * known, without waiting for setScanPower.
   */
  private val scanPowerSubject = BehaviorSubject.createDefault(ScanPower.Low)
  private val deviceConnectedSubject = PublishSubject.create<Pair<LocalConnectionState, DigihalerDevice>>()
  val deviceConnectedObservable get() = deviceConnectedSubject.hide()

  private val deviceStateSubject = PublishSubject.create<Pair<DeviceState, DigihalerDevice>>()
  val deviceStateObservable get() = deviceStateSubject.hide()

  private val inhalationEventSubject = PublishSubject.create<InhalationEvents>()
  val inhalationEventObservable get() = inhalationEventSubject.hide()

  private val deviceInfoSubject = PublishSubject.create<DeviceInformationForDevice>()
  val deviceInfoObservable get() = deviceInfoSubject.hide()

  private val errorSubject = PublishSubject.create<DigihalerError>()
  val errorObservable get() = errorSubject.hide()

  init {
    constructScanner()
  }

  /**
   * Use this to set the scan power. Defaults to low power mode.
   */
  fun setScanPower(power: ScanPower) {
    scanPowerSubject.onNext(power)
  }

  /**
   * Emits the state of the bluetooth adapter, starting with the current state as soon as it's
   * subscribed to
   */
  fun bluetoothState() = rxBleClient
    .observeStateChanges()
    .startWith(rxBleClient.state)

  /**
   * All devices we're monitoring and their local connection state
   */
  fun monitoredDevices() = monitoringDevices.associateWith { connectionDetails ->
    activeDevices.find { it.connectionDetails.serialNumber == connectionDetails.serialNumber }?.connectionState
      ?: LocalConnectionState.Unknown
  }

  /**
   * Adds the digihaler to the monitored devices; it is connected to once the scan finds it.
   *
   * If the digihaler is already monitored it will be ignored.
   */
  fun connect(connectionDetails: DigihalerConnectionDetails) {
    // Uses equality of the whole details, so details that differ only in some field are added
    // again.
    if (monitoringDevices.contains(connectionDetails)) return

    monitoringDevices += connectionDetails
  }

  /**
   * This will disconnect and forget any digihaler with the provided serial number
   */
  fun disconnectAndForget(deviceId: Long) {
    monitoringDevices.removeAll { it.serialNumber == deviceId }
    val deviceToRemove = activeDevices.find { device ->
      device.connectionDetails.serialNumber == deviceId
    }
    // The device is disposed before it is removed, so its connection and subscriptions are
    // released even though it is no longer listed.
    deviceToRemove?.dispose()
    deviceToRemove?.let { activeDevices.remove(it) }
  }

  /**
   * Requests the inhalation events from the connected device with the given serial number.
   * A null serial number is not supported yet.
   */
  fun getInhalationEvents(
    deviceId: Long? = null,
    eventUid: Int? = null
  ) {
    val connectedDevice = if (deviceId == null) {
      // A null serial number always throws.
      throw RuntimeException("TODO: Pulling all digihaler events is not yet supported.")

    } else {
      activeDevices.find { device ->
        device.connectionDetails.serialNumber == deviceId
      } ?: throw RuntimeException(
        "No device connected as serial number: $deviceId"
      )
    }
    connectedDevice.getInhalationEvents(eventUid)
  }

  /**
   * Clean up all resources.
   */
  fun dispose() {
    // Disposing the forwarders first means teardown events from the devices no longer reach the
    // subjects.
    disposable.dispose()
    activeDevices.forEach { it.dispose() }
  }

  private fun connectAndAssociateWithResult(result: ScanResult) {
    // The details are looked up again here because the monitored list can change after the scan
    // filter ran; a result that no longer matches throws.
    val details = getConnectionDetailsForScanResult(result)
      ?: throw RuntimeException("Cannot connect without details: $result")

    // create the device unless it is already active
    val device = DigihalerDevice(result.bleDevice, details)
    // Returning before the subscriptions below keeps an equal, already active device from getting
    // a second set of forwarders.
    if (activeDevices.contains(device)) return

    // forward connection state
    disposable += device.localConnectionStateObservable.subscribe { connectionState ->
      when (connectionState) {
        LocalConnectionState.Connected -> Log.d("Digihaler", "Connected to $device")
        LocalConnectionState.Connecting -> Log.d("Digihaler", "Attempting to connect to $device")
        LocalConnectionState.Disconnected -> {
          Log.d("Digihaler", "Disconnected from $device")
          // Remove from active devices
          activeDevices -= device
        }
        else -> {}
      }
      // Emit the updated connection state event
      deviceConnectedSubject.onNext(Pair(connectionState, device))
    }

    disposable += device.inhalationEventObservable.subscribe {
      inhalationEventSubject.onNext(
        InhalationEvents(
          device.connectionDetails.serialNumber,
          it
        )
      )
    }

    // Register device state
    disposable += device.localDeviceStateObservable.subscribe { deviceState ->
      deviceStateSubject.onNext(Pair(deviceState, device))
    }

    disposable += device.localDeviceInformationObservable.subscribe { deviceInformation ->
      deviceInfoSubject.onNext(
        DeviceInformationForDevice(
          device.connectionDetails.serialNumber,
          deviceInformation
        )
      )
    }

    disposable += device.errorObservable.subscribe {
      errorSubject.onNext(DigihalerError(details.serialNumber, it))
    }

    // add and connect
    activeDevices += device // device is removed in the connection state
    device.connect()
  }

  private fun constructScanner() {
    val scanFilter = ScanFilter.Builder()
      .setServiceUuid(ParcelUuid(DIGIHALER_SERVICE))
      .build()

    // distinctUntilChanged stops a repeated state from restarting the scan.
    val rxBleClientState = rxBleClient.observeStateChanges()
      // immediately emits the current state of the adapter
      .startWith(rxBleClient.state)
      .distinctUntilChanged()
    // switchMap disposes the running scan whenever the adapter state or scan power changes, so at
    // most one scan is active, restarted with the new mode.
    disposable += Observables
      .combineLatest(rxBleClientState, scanPowerSubject.distinctUntilChanged()) { t1, t2 -> t1 to t2 }
      .switchMap { (adapterState, scanPower) ->
        when (adapterState) {
          RxBleClient.State.READY -> {
            val mode = when (scanPower) {
              // Any power other than Low scans in low latency mode.
              ScanPower.Low -> ScanSettings.SCAN_MODE_LOW_POWER
              else -> ScanSettings.SCAN_MODE_LOW_LATENCY
            }
            Log.d(
              "Digihaler",
              "Scanning with ${
                when (mode) {
                  ScanSettings.SCAN_MODE_LOW_POWER -> "Low Power"
                  ScanSettings.SCAN_MODE_LOW_LATENCY -> "Low Latency"
                  else -> "scanMode=$mode"
                }
              }"
            )
            rxBleClient.scanBleDevices(
              ScanSettings.Builder().setScanMode(mode).build(),
              scanFilter
            )
              .filter { // only valid results
                val connectionDetails = getConnectionDetailsForScanResult(it)
                // Skips results for devices already active, so a device advertising again is not
                // connected twice.
                connectionDetails != null &&
                    // don't connect to something we're already connected to
                    activeDevices.none { it.connectionDetails == connectionDetails }
              }
          }

          else -> Observable.empty()
        }
      }
      .subscribe(::connectAndAssociateWithResult) {
        // No device is known for a scan error, so 0 is reported as the serial number. An error
        // ends this subscription, so the scanner is built again 30 seconds on, when Android
        // allows a new scan start (it refuses a sixth within 30 seconds).
        errorSubject.onNext(DigihalerError(0, it))
        disposable += Observable.timer(30, TimeUnit.SECONDS).subscribe { constructScanner() }
      }
  }

  internal fun getConnectionDetailsForScanResult(result: ScanResult): DigihalerConnectionDetails? {
    // Matches by comparing the raw manufacturer data for id 718 with each monitored device's
    // serialNumberBytes. Results without that data, or with no matching bytes, yield null.
    val data = result.scanRecord.getManufacturerSpecificData(718)
    return monitoringDevices.find { connectionDetails ->
      data?.contentEquals(connectionDetails.serialNumberBytes) == true
    }
  }

}
