/*
 * GATT UUIDs: the inhaler service and its custom characteristics share one base that differs only
 * in the first block, while RACP and the device-information strings use the standard Bluetooth
 * base UUID with 16-bit assigned numbers.
 */
package com.solroto.digihaler.bluetooth

import java.util.UUID

val DIGIHALER_SERVICE = UUID.fromString("f429de80-c342-11e4-9da5-0002a5d5c51b")

val CHARAC_AUTHENTICATION_KEY = UUID.fromString("f429de86-c342-11e4-9da5-0002a5d5c51b")
val CHARAC_INHALE_EVENT = UUID.fromString("f429de81-c342-11e4-9da5-0002a5d5c51b")
val CHARAC_DEVICE_STATE = UUID.fromString("f429de83-c342-11e4-9da5-0002a5d5c51b")
val CHARAC_RACP = UUID.fromString("00002a52-0000-1000-8000-00805f9b34fb")

val CHARAC_SERIAL_NUMBER = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb")
val CHARAC_HARDWARE_REVISION = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb")
val CHARAC_SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb")
val CHARAC_MANUFACTURER_NAME = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb")
