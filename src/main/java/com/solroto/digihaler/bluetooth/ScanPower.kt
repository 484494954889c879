package com.solroto.digihaler.bluetooth

// Power mode to use during the scan
enum class ScanPower {
    Low,
    High
}
