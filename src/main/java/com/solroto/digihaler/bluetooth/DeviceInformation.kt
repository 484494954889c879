/*
 * Holds three device strings and turns them into a map through the Moshi adapter shared by the
 * plugin.
 */
package com.solroto.digihaler.bluetooth

data class DeviceInformation (
    val hardwareRevision: String,
    val softwareRevision: String,
    val manufacturerName: String
)  {
    companion object {
        private val adapter = DigihalerBluetoothPlugin.moshi.adapter(DeviceInformation::class.java)
    }

    @Suppress("UNCHECKED_CAST")
    fun toJson() = adapter.toJsonValue(this) as Map<String, Any?>
}
