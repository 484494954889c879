package com.solroto.digihaler.bluetooth

import java.nio.ByteBuffer

/**
 * Flag bytes are not masked, so a flag byte of 0x80 or above becomes a negative Int.
 */
data class DeviceState(
    val supportedDataFlag: Int = 0,
    val supportedConfigFlag: Int = 0,
    val inhalationContextFlag: Int = 0,
    val eventCount: Int,
    val coverOpened: Boolean,
) {

    // Reads three flag bytes, an unsigned 16-bit event count and a cover state byte.
    constructor(buffer: ByteBuffer) : this(
        buffer.get().toInt(),
        buffer.get().toInt(),
        buffer.get().toInt(),
        buffer.short.toInt() and 0xffff,
        buffer.get().toInt() == 1,
    )

    fun toJson() = adapter.toJsonValue(this) as Map<String, Any?>

    companion object {
        private val adapter = DigihalerBluetoothPlugin.moshi.adapter(DeviceState::class.java)
    }

}
