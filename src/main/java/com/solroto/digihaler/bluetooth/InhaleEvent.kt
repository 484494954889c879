/*
 * Decodes a 17-byte inhale record from a ByteBuffer, in the buffer's byte order, and turns events
 * into JSON-ready maps through a shared Moshi adapter. Fields that fromBuffer does not read, such
 * as the serial number and drug uid, keep their defaults.
 */
package com.solroto.digihaler.bluetooth

import java.nio.ByteBuffer
import org.threeten.bp.Instant
import org.threeten.bp.ZoneId
import org.threeten.bp.ZoneOffset
import org.threeten.bp.ZonedDateTime

data class InhaleEvent(
    val deviceSerialNumber: String = "",
    val eventUid: Int,
    val drugUid: String = "",
    val eventTimeOffset: Long,
    val timezoneOffsetMinutes: Int = 0,
    val inhaleStartOffset: Int,
    val inhalePeak: Int,
    val inhalePeakOffset: Int,
    val inhaleVolume: Int,
    val inhaleDuration: Int,
    val status: Int,
    val contextFlags: Int = 0,
    val closeOffset: Int = 0,
    val doseId: Int = 0,
    val upperThresholdOffset: Int = 0,
    val upperThresholdDuration: Int = 0,
) {

    fun toJson() = adapter.toJsonValue(this) as Map<String, Any?>

    companion object {
        private val adapter = DigihalerBluetoothPlugin.moshi.adapter(InhaleEvent::class.java)

        // Arguments are read from the buffer in the order they are written here.
        fun fromBuffer(byteBuffer: ByteBuffer): InhaleEvent {
            // Set while eventTimeOffset is evaluated and read by timezoneOffsetMinutes; named
            // arguments run in written order, so moving timezoneOffsetMinutes earlier throws.
            lateinit var zoneOffset: ZoneOffset
            // Masking keeps values unsigned, so a raw short of -1 gives 65535. The offset comes
            // from the system default zone at that instant, so UTC+2 gives 7200 s, or 120 minutes.
            // A raw start of 12 becomes 1200.
            return InhaleEvent(
                eventUid = byteBuffer.short.toInt() and 0xffff,
                eventTimeOffset = byteBuffer.int.toLong().also { startTimestamp ->
                    zoneOffset = ZoneOffset.from(
                        ZonedDateTime.ofInstant(
                            Instant.ofEpochSecond(startTimestamp), ZoneId.systemDefault()
                        )
                    )
                },
                timezoneOffsetMinutes = zoneOffset.totalSeconds / 60,
                inhaleStartOffset = (byteBuffer.short.toInt() and 0xffff) * 100,
                inhaleDuration = byteBuffer.short.toInt() and 0xffff,
                inhalePeak = byteBuffer.short.toInt() and 0xffff,
                inhalePeakOffset = byteBuffer.short.toInt() and 0xffff,
                inhaleVolume = byteBuffer.short.toInt() and 0xffff,
                status = byteBuffer.get().toInt() and 0xFF
            )
        }
    }

}
