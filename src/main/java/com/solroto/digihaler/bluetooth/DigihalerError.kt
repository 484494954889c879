/*
 * Pairs a device id with the throwable raised for that device.
 */
package com.solroto.digihaler.bluetooth

data class DigihalerError(val deviceId: Long, val throwable: Throwable)
