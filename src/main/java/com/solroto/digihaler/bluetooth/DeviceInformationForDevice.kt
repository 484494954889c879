/*
 * Pairs a DeviceInformation with the numeric id of its device.
 */
package com.solroto.digihaler.bluetooth

data class DeviceInformationForDevice (
    val deviceId: Long,
    val information: DeviceInformation
)
