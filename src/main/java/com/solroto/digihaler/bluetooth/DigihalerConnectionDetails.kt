/*
 * Pairs a serial number with a key and derives its five serial bytes.
 */
package com.solroto.digihaler.bluetooth

data class DigihalerConnectionDetails(val serialNumber: Long, val authenticationKey: String) {

    // Lowest five bytes of the serial number, big-endian.
    val serialNumberBytes: ByteArray
        get() {
            val bytes = ByteArray(5)
            var serial = serialNumber
            for (i in bytes.size - 1 downTo 0) {
                // Fills the last byte first: serial 258 gives 00 00 00 01 02, and higher bytes are
                // dropped.
                bytes[i] = (serial and 0xFF).toByte()
                serial = serial shr 8
            }
            return bytes
        }

}
