// Stand-in for RxAndroidBle's connection to a simulated inhaler: reads and writes go to the
// inhaler, and its notifications and indications reach the app after a radio's latency, in order.
package com.solroto.digihaler.inhaler

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import com.polidea.rxandroidble2.ConnectionParameters
import com.polidea.rxandroidble2.NotificationSetupMode
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleCustomOperation
import com.polidea.rxandroidble2.RxBleDeviceServices
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException
import com.polidea.rxandroidble2.internal.Priority
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class SimulatedConnection internal constructor(
    private val inhaler: SimulatedInhaler,
    private val onDrop: (Throwable) -> Unit,
) : RxBleConnection {
    internal var appRandom: ByteArray? = null
    internal var deviceRandom = ByteArray(0)
    internal var authenticated = false
    internal var nonce = ByteArray(16)

    private val radio = Schedulers.computation().createWorker()
    private val streams = ConcurrentHashMap<UUID, PublishSubject<ByteArray>>()

    /** Sends a notification or indication, if the app has set it up. */
    internal fun notify(characteristic: UUID, value: ByteArray) {
        radio.schedule({ streams[characteristic]?.onNext(value) }, LATENCY_MS, TimeUnit.MILLISECONDS)
    }

    /** The inhaler drops the connection. */
    internal fun drop() {
        radio.schedule({ onDrop(BleDisconnectedException(inhaler.macAddress, 19)) }, LATENCY_MS, TimeUnit.MILLISECONDS)
    }

    internal fun close() {
        radio.dispose()
        if (inhaler.connection === this) inhaler.connection = null
    }

    /**
     * Unlike RxAndroidBle, where the setup observable errors with BleDisconnectedException once
     * the connection is lost, this one never ends, and every setup of a characteristic shares one
     * subject kept in streams.
     */
    private fun enable(characteristic: UUID): Observable<Observable<ByteArray>> = Observable.defer {
        val stream = streams.getOrPut(characteristic) { PublishSubject.create() }
        Observable.just(stream.hide()).concatWith(Observable.never())
    }

    override fun setupNotification(characteristicUuid: UUID) = enable(characteristicUuid)

    override fun setupIndication(characteristicUuid: UUID) = enable(characteristicUuid)

    /**
     * Unlike RxAndroidBle, which queues each operation and completes it from the Bluetooth
     * callback, reads and writes here run on the subscribing thread at subscription, without the
     * latency that notify adds.
     */
    override fun readCharacteristic(characteristicUuid: UUID): Single<ByteArray> =
        Single.fromCallable { inhaler.read(characteristicUuid) }

    override fun writeCharacteristic(characteristicUuid: UUID, data: ByteArray): Single<ByteArray> =
        Single.fromCallable { inhaler.write(this, characteristicUuid, data.copyOf()); data }

    /**
     * Where RxAndroidBle returns an Rx source for each of these operations, the overrides below
     * throw as soon as they are called, before any subscription.
     */
    private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app")
    override fun discoverServices(): Single<RxBleDeviceServices> = unsupported()
    override fun discoverServices(timeout: Long, timeUnit: TimeUnit): Single<RxBleDeviceServices> = unsupported()
    override fun setupNotification(characteristic: BluetoothGattCharacteristic): Observable<Observable<ByteArray>> = unsupported()
    override fun setupNotification(characteristicUuid: UUID, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> = unsupported()
    override fun setupNotification(characteristic: BluetoothGattCharacteristic, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> = unsupported()
    override fun setupIndication(characteristic: BluetoothGattCharacteristic): Observable<Observable<ByteArray>> = unsupported()
    override fun setupIndication(characteristicUuid: UUID, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> = unsupported()
    override fun setupIndication(characteristic: BluetoothGattCharacteristic, setupMode: NotificationSetupMode): Observable<Observable<ByteArray>> = unsupported()
    override fun getCharacteristic(characteristicUuid: UUID): Single<BluetoothGattCharacteristic> = unsupported()
    override fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Single<ByteArray> = unsupported()
    override fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, data: ByteArray): Single<ByteArray> = unsupported()
    override fun createNewLongWriteBuilder(): RxBleConnection.LongWriteOperationBuilder = unsupported()
    override fun readDescriptor(serviceUuid: UUID, characteristicUuid: UUID, descriptorUuid: UUID): Single<ByteArray> = unsupported()
    override fun readDescriptor(descriptor: BluetoothGattDescriptor): Single<ByteArray> = unsupported()
    override fun writeDescriptor(serviceUuid: UUID, characteristicUuid: UUID, descriptorUuid: UUID, data: ByteArray): Completable = unsupported()
    override fun writeDescriptor(descriptor: BluetoothGattDescriptor, data: ByteArray): Completable = unsupported()
    override fun requestConnectionPriority(connectionPriority: Int, delay: Long, timeUnit: TimeUnit): Completable = unsupported()
    override fun observeConnectionParametersUpdates(): Observable<ConnectionParameters> = unsupported()
    override fun readRssi(): Single<Int> = unsupported()
    override fun requestMtu(mtu: Int): Single<Int> = unsupported()
    override fun getMtu(): Int = unsupported()
    override fun <T : Any?> queue(operation: RxBleCustomOperation<T>): Observable<T> = unsupported()
    override fun <T : Any?> queue(operation: RxBleCustomOperation<T>, priority: Priority): Observable<T> = unsupported()

    companion object {
        /** How long an answer takes over the air. */
        const val LATENCY_MS = 30L
    }
}
