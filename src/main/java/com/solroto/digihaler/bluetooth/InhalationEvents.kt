/*
 * Groups a list of inhale events under one device id.
 */
package com.solroto.digihaler.bluetooth

data class InhalationEvents(
    val deviceId: Long,
    val events: List<InhaleEvent>,
)
