/*
 * Enumerates four connection states: connecting, connected, disconnected and unknown.
 */
package com.solroto.digihaler.bluetooth

enum class LocalConnectionState {
    Connecting,
    Connected,
    Disconnected,
    Unknown
}
