// Stand-in for a Digihaler inhaler, a Bluetooth LE device that can't be had here. It answers what
// DigihalerDevice asks on a connection (reads, authentication, event transfers, state
// notifications), computing every answer from its own values.
package com.solroto.digihaler.inhaler

import android.util.Base64
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException
import com.solroto.digihaler.bluetooth.CHARAC_AUTHENTICATION_KEY
import com.solroto.digihaler.bluetooth.CHARAC_DEVICE_STATE
import com.solroto.digihaler.bluetooth.CHARAC_HARDWARE_REVISION
import com.solroto.digihaler.bluetooth.CHARAC_INHALE_EVENT
import com.solroto.digihaler.bluetooth.CHARAC_MANUFACTURER_NAME
import com.solroto.digihaler.bluetooth.CHARAC_RACP
import com.solroto.digihaler.bluetooth.CHARAC_SERIAL_NUMBER
import com.solroto.digihaler.bluetooth.CHARAC_SOFTWARE_REVISION
import com.solroto.digihaler.bluetooth.InhaleEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class SimulatedInhaler(
    val serialNumber: Long,
    authenticationKey: String,
    private val hardwareRevision: String,
    private val softwareRevision: String,
    private val manufacturerName: String,
    /** Supported data, supported configuration and inhalation context flags. */
    private val flags: ByteArray = ByteArray(3),
    coverOpened: Boolean = false,
    events: List<InhaleEvent> = emptyList(),
) {
    private val key = Base64.decode(authenticationKey, Base64.DEFAULT).let { key -> ByteArray(16) { key[it % key.size] } }
    val events: MutableList<InhaleEvent> = CopyOnWriteArrayList(events)
    var coverOpened = coverOpened
        private set

    /** The lowest five bytes of the serial number, big-endian, as it advertises them. */
    val advertisedSerial = ByteArray(5) { (serialNumber shr (8 * (4 - it))).toByte() }
    val macAddress = "00:" + advertisedSerial.joinToString(":") { "%02X".format(it) }

    @Volatile
    internal var connection: SimulatedConnection? = null

    @Volatile
    private var notificationsUntilDamage = 0

    /** Damages the nth inhale event notification from now on the air, so that its CRC fails. */
    fun damageInhaleEventNotification(nth: Int) {
        notificationsUntilDamage = nth
    }

    /** Opens or closes the cover; a connected app is notified of the new state. */
    fun setCover(opened: Boolean) {
        coverOpened = opened
        connection?.notify(CHARAC_DEVICE_STATE, state())
    }

    private fun state() = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
        .put(flags).putShort(events.size.toShort()).put(if (coverOpened) 1 else 0).array()

    internal fun read(characteristic: UUID): ByteArray = when (characteristic) {
        CHARAC_SERIAL_NUMBER -> serialNumber.toString().toByteArray()
        CHARAC_HARDWARE_REVISION -> hardwareRevision.toByteArray()
        CHARAC_SOFTWARE_REVISION -> softwareRevision.toByteArray()
        CHARAC_MANUFACTURER_NAME -> manufacturerName.toByteArray()
        CHARAC_DEVICE_STATE -> state()
        else -> throw BleCharacteristicNotFoundException(characteristic)
    }

    internal fun write(link: SimulatedConnection, characteristic: UUID, value: ByteArray) {
        when (characteristic) {
            CHARAC_AUTHENTICATION_KEY -> authenticate(link, value)
            CHARAC_RACP -> if (link.authenticated) transfer(link, value)
            else -> throw BleCharacteristicNotFoundException(characteristic)
        }
    }

    // The app's 8 random bytes get 8 of its own; the app must then prove the key with both, and
    // the inhaler proves it back. Once authenticated, 16 bytes are the next transfer's nonce.
    private fun authenticate(link: SimulatedConnection, value: ByteArray) {
        val appRandom = link.appRandom
        when {
            link.authenticated && value.size == 16 -> link.nonce = value
            value.size == 8 -> {
                link.appRandom = value
                link.deviceRandom = ByteArray(8).also { SecureRandom().nextBytes(it) }
                link.notify(CHARAC_AUTHENTICATION_KEY, link.deviceRandom)
            }
            appRandom != null && value.contentEquals(aes(appRandom + link.deviceRandom)) -> {
                link.authenticated = true
                link.notify(CHARAC_AUTHENTICATION_KEY, aes(link.deviceRandom + appRandom))
            }
            else -> link.drop()
        }
    }

    // A RACP query for all events (01 01) or for those from a uid on (01 03 01 uid16): one
    // encrypted notification an event, then an indication on the RACP ends the transfer.
    private fun transfer(link: SimulatedConnection, query: ByteArray) {
        val from = when {
            query.contentEquals(byteArrayOf(1, 1)) -> 0
            query.size == 5 && query[0] == 1.toByte() && query[1] == 3.toByte() && query[2] == 1.toByte() ->
                ByteBuffer.wrap(query, 3, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt() and 0xffff
            else -> return
        }
        val counter = link.nonce.copyOf()
        events.filter { it.eventUid >= from }.forEach { event ->
            val record = record(event)
            val crc = crc16(record)
            val plain = record + byteArrayOf((crc shr 8).toByte(), crc.toByte())
            var keystream = ByteArray(16)
            val sealed = ByteArray(plain.size) { i ->
                if (i % 16 == 0) keystream = aes(counter).also { countUp(counter) }
                (plain[i].toInt() xor keystream[i % 16].toInt()).toByte()
            }
            if (notificationsUntilDamage > 0 && --notificationsUntilDamage == 0) {
                sealed[0] = (sealed[0].toInt() xor 0x01).toByte()
            }
            link.notify(CHARAC_INHALE_EVENT, sealed)
        }
        link.notify(CHARAC_RACP, byteArrayOf(6, 0, 1, 1))
    }

    private fun record(event: InhaleEvent) = ByteBuffer.allocate(17).order(ByteOrder.LITTLE_ENDIAN)
        .putShort(event.eventUid.toShort())
        .putInt(event.eventTimeOffset.toInt())
        .putShort((event.inhaleStartOffset / 100).toShort())
        .putShort(event.inhaleDuration.toShort())
        .putShort(event.inhalePeak.toShort())
        .putShort(event.inhalePeakOffset.toShort())
        .putShort(event.inhaleVolume.toShort())
        .put(event.status.toByte())
        .array()

    private fun aes(block: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES")) }.doFinal(block)

    private fun countUp(counter: ByteArray) {
        for (i in counter.indices.reversed()) {
            counter[i] = (counter[i] + 1).toByte()
            if (counter[i] != 0.toByte()) return
        }
    }

    // CRC-16, polynomial 0x5935, sent high byte first, so that the CRC of record and CRC is zero.
    private fun crc16(bytes: ByteArray): Int {
        var crc = 0
        bytes.forEach { byte ->
            crc = crc xor ((byte.toInt() and 0xff) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x5935 else crc shl 1 }
            crc = crc and 0xffff
        }
        return crc
    }
}
