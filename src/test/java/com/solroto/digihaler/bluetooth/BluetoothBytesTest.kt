/*
 * Checks the parsing of inhaler bytes without Android. InhaleEvent.fromBuffer and DeviceState read
 * little-endian buffers, and DigihalerConnectionDetails turns a serial number into five big-endian
 * bytes.
 */
package com.solroto.digihaler.bluetooth

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TimeZone
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class BluetoothBytesTest {
    /**
     * rewind sets the position back to zero after filling, so the parser reads from the first
     * byte.
     */
    private fun littleEndian(size: Int, fill: ByteBuffer.() -> Unit): ByteBuffer =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).apply { rewind() }

    @Test
    fun inhaleEventReadsItsSeventeenBytesUnsigned() {
        val zone = TimeZone.getDefault()
        // Asia/Kolkata is UTC+5:30, so the expected timezoneOffsetMinutes is 330; the buffer
        // carries no zone, so the value comes from the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val event = InhaleEvent.fromBuffer(littleEndian(17) {
                // Field order in the 17 bytes: uid (2), time offset (4), start offset in hundreds
                // (12 becomes 1200), duration, peak, peak offset, volume (2 each) and status (1).
                // 0xABCD, 0xF000 and 0xC1 come back as positive values.
                putShort(0xABCD.toShort()); putInt(1_700_000_000); putShort(12); putShort(1500)
                putShort(0xF000.toShort()); putShort(300); putShort(900); put(0xC1.toByte())
            })

            assertEquals(InhaleEvent(eventUid = 0xABCD, eventTimeOffset = 1_700_000_000, timezoneOffsetMinutes = 330,
                inhaleStartOffset = 1200, inhaleDuration = 1500, inhalePeak = 0xF000, inhalePeakOffset = 300,
                inhaleVolume = 900, status = 0xC1), event)
            val json = event.toJson()
            assertEquals(43981L, (json["eventUid"] as Number).toLong())
            assertEquals(1200L, (json["inhaleStartOffset"] as Number).toLong())
            assertEquals(330L, (json["timezoneOffsetMinutes"] as Number).toLong())
            assertEquals("", json["deviceSerialNumber"])
            // toJson has 16 entries, including an empty deviceSerialNumber that the buffer does
            // not carry.
            assertEquals(16, json.size)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun deviceStateReadsFlagsCountAndCover() {
        val state = DeviceState(littleEndian(6) { put(1); put(0x80.toByte()); put(3); putShort(0xFFFE.toShort()); put(1) })

        // Byte 0x80 reads back as -128, so the config flag is signed, while 0xFFFE reads as 65534,
        // so the event count is unsigned.
        assertEquals(DeviceState(1, -128, 3, 65534, true), state)
        assertEquals(false, DeviceState(littleEndian(6) { put(0); put(0); put(0); putShort(2); put(0) }).coverOpened)
        assertEquals(mapOf("supportedDataFlag" to 1L, "supportedConfigFlag" to -128L, "inhalationContextFlag" to 3L,
            "eventCount" to 65534L, "coverOpened" to true),
            state.toJson().mapValues { (_, value) -> if (value is Number) value.toLong() else value })
    }

    @Test
    fun serialNumberBytesAreTheLowestFortyBitsBigEndian() {
        val expected = byteArrayOf(1, 2, 3, 4, 5)
        assertArrayEquals(expected, DigihalerConnectionDetails(0x0102030405, "").serialNumberBytes)
        // Bits above the lowest forty are dropped, so 0x7F_0102030405 gives the same five bytes.
        assertArrayEquals(expected, DigihalerConnectionDetails(0x7F_0102030405, "").serialNumberBytes)
    }
}
