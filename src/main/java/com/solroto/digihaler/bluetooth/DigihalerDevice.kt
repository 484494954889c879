/*
 * Connects to an inhaler over Bluetooth LE with RxAndroidBle and RxJava, authenticates, then
 * streams decrypted inhale events, device state and device information to observers. connect()
 * runs one chain: it opens the link, completes a two-step AES challenge-response, and subscribes
 * three characteristics into internal subjects. It then reads device information and, on the main
 * thread, starts the transfer pipeline, the device-state watcher and an initial state read.
 * Device-state notifications and getInhalationEvents() both push a start uid into
 * getInhaleEventsSubject, and concatMap runs one encrypted RACP transfer at a time. Transfers
 * share _connection, racpEventUid, lastEventUidReceived and crcCheckSuccess.
 */
package com.solroto.digihaler.bluetooth

import android.util.Base64
import android.util.Log
import com.polidea.rxandroidble2.RxBleConnection
import com.polidea.rxandroidble2.RxBleDevice
import com.polidea.rxandroidble2.exceptions.BleGattCharacteristicException
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.Observables
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class DigihalerDevice(
    val rxBleDevice: RxBleDevice,
    val connectionDetails: DigihalerConnectionDetails
) {
    /**
     * Stays null until establishConnection emits. The connection getter throws before then.
     */
    private var _connection: RxBleConnection? = null

    private val disposable = CompositeDisposable()

    /**
     * Our 8-byte challenge, stored so the device's final 16-byte reply can be checked against it.
     */
    private var firstStepAuthRandomBytes: ByteArray? = null
    /**
     * The device's 8-byte challenge. Our reply returns it encrypted, and the final check expects
     * it back.
     */
    private var secondStepAuthRandomBytes: ByteArray? = null

    internal val inhaleEventSubject = PublishSubject.create<ByteArray>()
    internal val racpSubject = PublishSubject.create<ByteArray>()
    internal val deviceStateSubject = PublishSubject.create<ByteArray>()

    /**
     * A BehaviorSubject, so connectionState and late subscribers get the latest state at once
     * rather than waiting for the next change.
     */
    private val localConnectionStateSubject = BehaviorSubject.createDefault(LocalConnectionState.Unknown)
    private val localDeviceStateSubject = BehaviorSubject.create<DeviceState>()
    private val localInhaleEventSubject = PublishSubject.create<List<InhaleEvent>>()
    private val localDeviceInformationSubject = BehaviorSubject.create<DeviceInformation>()

    private val errorSubject = PublishSubject.create<Throwable>()

    /**
     * Starts each transfer true. The first chunk that fails the CRC latches it false for the rest
     * of that transfer.
     */
    internal var crcCheckSuccess = true
    internal var racpEventUid = -1   // Requests >= this point onwards
    /**
     * Uid of the last event delivered, or -1 when the last transfer returned nothing.
     */
    internal var lastEventUidReceived = -1

    val localConnectionStateObservable: Observable<LocalConnectionState>
        get() = localConnectionStateSubject.hide()

    val localDeviceStateObservable: Observable<DeviceState>
        get() = localDeviceStateSubject.hide()

    val inhalationEventObservable: Observable<List<InhaleEvent>>
        get() = localInhaleEventSubject.hide()

    val localDeviceInformationObservable: Observable<DeviceInformation>
        get() = localDeviceInformationSubject.hide()

    val errorObservable: Observable<Throwable>
        get() = errorSubject.hide()

    internal val connection: RxBleConnection
        get() {
            return _connection ?: throw RuntimeException("Cannot access 'connection' when not connected")
        }

    val connectionState: LocalConnectionState
        get() = localConnectionStateObservable.blockingFirst()

    fun connect() {
        localConnectionStateSubject.onNext(LocalConnectionState.Connecting)

        // retry(5) resubscribes up to five times before an error reaches errorSubject.
        disposable += rxBleDevice.establishConnection(false)
            .subscribeOn(Schedulers.io())
            .retry(5)
            .doOnNext { connection -> this._connection = connection }
            .flatMapSingle { it.readCharacteristic(CHARAC_SERIAL_NUMBER) }
            .flatMap {
                // The indication is set up before the write, so the device's reply cannot arrive
                // unobserved. combineLatest emits only after the write completes, and map passes
                // on each indication payload.
                connection.setupIndication(CHARAC_AUTHENTICATION_KEY).flatMap { indicationObservable ->
                    // (invokes the first step of the authentication)
                    val authWriteObservable = ByteArray(8)
                        .also { SecureRandom().nextBytes(it) }
                        .also { firstStepAuthRandomBytes = it }
                        .let { connection.writeCharacteristic(CHARAC_AUTHENTICATION_KEY, it) }
                        .toObservable()

                    Observables.combineLatest(authWriteObservable, indicationObservable).map { it.second }
                }
            }
            .flatMapSingle { authResponse ->
                if (authResponse.size == 8) {
                    // First reply, the device's challenge. We encrypt ours plus theirs as one
                    // 16-byte AES block and write it back. Emitting false makes filter wait for
                    // the next reply.
                    secondStepAuthRandomBytes = authResponse
                    val bothRandomBytes = firstStepAuthRandomBytes!! + authResponse
                    return@flatMapSingle encrypt(bothRandomBytes).let {
                        connection.writeCharacteristic(CHARAC_AUTHENTICATION_KEY, it).map { false }
                    }   // returns false, need to wait for next authResponse
                } else if (authResponse.size == 16) {
                    // Second reply. After decryption, the first 8 bytes must equal the device's
                    // challenge and the last 8 must equal ours, the reverse of the order we sent.
                    // Any mismatch emits false, and the chain never reaches setup.
                    val authResponseDecrypted = decrypt(authResponse)
                    val secondRnd = authResponseDecrypted.copyOfRange(8, 16)
                    val firstRnd = authResponseDecrypted.copyOfRange(0, 8)
                    return@flatMapSingle Single.just(secondRnd.contentEquals(firstStepAuthRandomBytes) && firstRnd.contentEquals(secondStepAuthRandomBytes))
                } else {
                    // Any other reply length ends the chain with an error routed to errorSubject.
                    return@flatMapSingle Single.error(RuntimeException())
                }
            }
            .filter { it }  // Only proceed when state == authSuccess
            .flatMap {
                // Each setup pipes raw payloads into an internal subject. zip emits once, after
                // all three subscriptions are ready.
                val setupInhaleEventIndication = connection.setupNotification(CHARAC_INHALE_EVENT)
                    .doOnNext { it.subscribe(inhaleEventSubject) }

                val setupRACPIndication = connection.setupIndication(CHARAC_RACP)
                    .doOnNext { it.subscribe(racpSubject) }

                val setupDeviceStateIndication = connection.setupNotification(CHARAC_DEVICE_STATE)
                    .doOnNext { it.subscribe(deviceStateSubject) }

                return@flatMap Observables.zip(setupInhaleEventIndication, setupRACPIndication, setupDeviceStateIndication).map { true }
            }
            .flatMap { readDeviceInformation().toObservable() }
            .doFinally {
                // doFinally runs on completion, error or disposal. Completing the subject means no
                // later state reaches observers.
                localConnectionStateSubject.onNext(LocalConnectionState.Disconnected)
                localConnectionStateSubject.onComplete()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Runs once setup and the device-information read have succeeded, and only
                    // then is Connected published.
                    createGetInhaleEventsObservable()
                    observeDeviceStateForTriggeringInhaleEvents()
                    pollInitialDeviceState()

                    localConnectionStateSubject.onNext(LocalConnectionState.Connected)
                },
                {
                    errorSubject.onNext(it)
                }
            )
    }

    fun dispose() {
        disposable.dispose()

        localConnectionStateSubject.onNext(LocalConnectionState.Disconnected)
        localConnectionStateSubject.onComplete()
    }

    /**
     * A BehaviorSubject, so a request made before the pipeline subscribes is kept, though only the
     * latest one.
     */
    private val getInhaleEventsSubject = BehaviorSubject.create<Int>()

    private fun createGetInhaleEventsObservable() {
        val getInhaleEventsObservable: Observable<List<InhaleEvent>> = getInhaleEventsSubject
            .concatMap { uid ->
                racpEventUid = uid.takeIf { it != -1 } ?: lastEventUidReceived.takeIf { it != -1 } ?: 0
                crcCheckSuccess = true

                // The fresh 16-byte nonce is sent to the device and also seeds the local keystream
                // counter in decryptStream.
                val nonce = ByteArray(16).also { SecureRandom().nextBytes(it) }

                // The 500 ms delay holds back the subscriptions and the RACP write until after the
                // nonce write completes.
                connection.writeCharacteristic(CHARAC_AUTHENTICATION_KEY, nonce)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .flatMap {
                        // Decrypt received chunks into inhale events. Detect end of inhale event transfer when the RACP indication arrives, and then stop

                        val receiveDataObservable = inhaleEventSubject
                            .map { decryptStream(it, nonce) }
                            .doOnNext { if (crcCheckSuccess) crcCheckSuccess = crc16ccitt(it, poly = 0x5935) == 0 }
                            .filter { crcCheckSuccess }
                            .map { InhaleEvent.fromBuffer(ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)) }
                            .takeUntil(racpSubject) // Finished inhale event transfer when the indication from RACP arrives in stream
                            .toList()

                        // zipWith subscribes receiveDataObservable before this write. Chunks
                        // answering the query are therefore not lost on the PublishSubject.
                        val writeRACPObservable = connection.writeCharacteristic(CHARAC_RACP, buildRacpQuery(racpEventUid))

                        receiveDataObservable.zipWith(writeRACPObservable, BiFunction { inhaleEvents, _ -> inhaleEvents })
                    }
                    .toObservable()
            }
            .doOnNext {
                // An empty list resets this to -1, so the next default request falls back to 0.
                lastEventUidReceived = it.lastOrNull()?.eventUid ?: -1  // new requests will be from point onwards
            }
            .onErrorReturn {
                // A characteristic error with status 0x80 disposes the whole device and emits an
                // empty list. Any other error is rethrown, ending the pipeline through
                // errorSubject.
                when (it) {
                    is BleGattCharacteristicException -> if (it.status == 0x80) {
                        Log.d("Bluetooth", "getInhalationEvents: it.status == 128")
                        dispose()
                        return@onErrorReturn emptyList()
                    }
                }
                throw it
            }

        // After a CRC failure, the same transfer is requested again from the last good uid, or
        // from the same start if none arrived.
        disposable += getInhaleEventsObservable
            .subscribeBy(
                onError = { errorSubject.onNext(it) },
                onNext = {
                    localInhaleEventSubject.onNext(it)
                    if (!crcCheckSuccess) getInhalationEvents(lastEventUidReceived.takeIf { it != -1 } ?: racpEventUid)
                }
            )
    }

    // When eventUid is null, gets the inhalation events starting from the last one we received
    fun getInhalationEvents(eventUid: Int? = null) {
        // -1 means "continue from the last received event", which the pipeline resolves.
        Log.d("Bluetooth", "getInhalationEvents: Queuing RACP transfer starting at ${eventUid ?: -1}")
        getInhaleEventsSubject.onNext(eventUid ?: -1)
    }

    private fun pollInitialDeviceState() {
        // A one-time read that seeds localDeviceStateSubject before any notification arrives.
        val pollDeviceStateSingle: Single<DeviceState> = connection.readCharacteristic(CHARAC_DEVICE_STATE)
            .map { DeviceState(ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)) }

        disposable += pollDeviceStateSingle.subscribeBy(
            onError = { errorSubject.onNext(it) },
            onSuccess = { localDeviceStateSubject.onNext(it) }
        )
    }

    private fun readDeviceInformation(): Single<Boolean> {
        // The three reads run as one zip. The result is published and also gates connect(),
        // because connect() waits for it.
        val getDeviceInformation = Single.zip(
            connection.readCharacteristic(CHARAC_HARDWARE_REVISION).map { String(it) },
            connection.readCharacteristic(CHARAC_SOFTWARE_REVISION).map { String(it) },
            connection.readCharacteristic(CHARAC_MANUFACTURER_NAME).map { String(it) },
            Function3 { hwRev: String, swRev: String, manufacturerName: String -> DeviceInformation(hwRev, swRev, manufacturerName) }
        )

        return getDeviceInformation
            .doOnSuccess { localDeviceInformationSubject.onNext(it) }
            .map { true }
    }

    private fun observeDeviceStateForTriggeringInhaleEvents() {
        // Every state is published, but only cover-closed states can trigger a transfer.
        val observeDeviceStateObservable = deviceStateSubject
            .map { DeviceState(ByteBuffer.wrap(it).order(ByteOrder.LITTLE_ENDIAN)) }
            .doOnNext { localDeviceStateSubject.onNext(it) }
            .filter { deviceState -> !deviceState.coverOpened } // Only states with the cover closed trigger a transfer
            .debounce(5, TimeUnit.SECONDS) // Triggers the event transfer only when there is no activity in 5 seconds

        // debounce restarts on each cover-closed state. For example, states at t=0 s and t=3 s
        // give one transfer at t=8 s.
        disposable += observeDeviceStateObservable.subscribeBy(
            onError = { errorSubject.onNext(it) },
            onNext = { getInhalationEvents() }
        )
    }

    internal fun buildRacpQuery(
        eventUid: Int = -1 // -1 queries all data
    ): ByteArray {
        // Uid 7 yields [1, 3, 1, 7, 0], with the uid little-endian. toShort keeps only the low 16
        // bits of larger uids.
        var bBuffer = if (eventUid == -1) {
            // Query all data
            ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                .put(1) // Requesting data
                .put(1) // All available data
        } else {
            // Query data from certain point onwards
            ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                .put(1) // Requesting data
                .put(3) // Data from specified point
                .put(1) // Using a 16-bit unsigned integer
                .putShort(eventUid.toShort())
        }

        // Both buffers are allocated at exactly their content size, so array() returns only the
        // query bytes.
        return (bBuffer.rewind() as ByteBuffer).array()
    }

    /**
     * Treats the 16 bytes as a big-endian counter and increments it in place. For example, …00 FF
     * becomes …01 00, and all FF wraps to all zeros.
     */
    private fun incrementNonce(nonce: ByteArray): ByteArray {
        (0..15).forEach { i ->
            val index = 15 - i
            val currentByteAsInt = nonce[index].toInt() and 0xFF
            if (currentByteAsInt < 0xFF) {
                val incrementedByte = (currentByteAsInt + 1).toByte()
                nonce[index] = incrementedByte
                return nonce
            } else nonce[index] = 0
        }

        return nonce
    }

    /**
     * XORs each 16-byte block with the AES encryption of the current counter. Because nonce is
     * mutated, consecutive chunks continue the keystream. For example, a 20-byte chunk consumes
     * two counter values, leaving 12 keystream bytes unused.
     */
    internal fun decryptStream(stream: ByteArray, nonce: ByteArray): ByteArray {
        val returnBuffer = ByteArray(stream.size)
        var encryptedNonce: ByteArray? = null
        (stream.indices).forEach { i ->
            val index = i % 16
            if (index == 0) {
                encryptedNonce = encrypt(nonce)
                incrementNonce(nonce)
            }
            returnBuffer[i] = (encryptedNonce!![index].toInt() xor stream[i].toInt()).toByte()
        }
        return returnBuffer
    }

    /**
     * Decoded on every access. The key bytes repeat cyclically to fill 16 bytes, so an 8-byte key
     * is used twice and a longer key is truncated.
     */
    private val aesByteKey: ByteArray
        get() {
            val originalKey = Base64.decode(connectionDetails.authenticationKey, Base64.DEFAULT)
            return ByteArray(16) { i -> originalKey[i % originalKey.size] }
        }

    private fun encrypt(bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        // NoPadding requires whole blocks, so input is zero-padded. The 8-byte values used here
        // become 16.
        val dataToEncrypt = bytes.copyOf(nextMultipleOf(16, bytes.size))

        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(aesByteKey, "AES"))
        return cipher.doFinal(dataToEncrypt)
    }

    private fun decrypt(bytes: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")

        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(aesByteKey, "AES"))
        // Input must be a multiple of 16 bytes or doFinal throws. Only 16-byte replies reach this
        // point.
        return cipher.doFinal(bytes)
    }

    private fun nextMultipleOf(multiple: Int, value: Int): Int {
        if (value % multiple == 0) return multiple

        // For example, 8 gives 16 and 20 gives 32.
        return (value / multiple + 1) * multiple
    }

    /**
     * MSB-first CRC: each byte is XORed into the high half, then shifted out bit by bit. Bits
     * above 15 pile up in cs until the final mask, but they never affect the lower bits.
     */
    private fun crc16ccitt(bytes: ByteArray, seed: Int = 0x0000, mask: Int = 0xFFFF, poly: Int = 0x1021): Int {
        var cs = seed
        bytes.forEach { b ->
            cs = cs xor (b.toInt() shl 8)
            (0 until 8).forEach { _ ->
                val tmp = 0x8000 and cs
                cs = cs shl 1
                if (tmp != 0) cs = cs xor poly
            }
        }
        return cs and mask
    }

    /**
     * Equality and hashCode use only connectionDetails. Instances for the same details count as
     * equal whatever their device or connection state.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DigihalerDevice

        if (connectionDetails != other.connectionDetails) return false

        return true
    }

    override fun hashCode(): Int {
        return connectionDetails.hashCode()
    }
}
