/*
 * Contract for connecting from details, disconnecting by id, and supervising connections.
 */
package com.solroto.digihaler.bluetooth

interface IBluetoothService {
    fun connect(details: DigihalerConnectionDetails)
    fun disconnect(deviceId: Long)
    val connectionSupervisor: ConnectionSupervisor
}
