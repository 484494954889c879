// Robolectric shadow of RxBleClient.create, the one static method through which BluetoothService
// gets its client: it hands out the simulated adapter, SimulatedRxBleClient.shared.
package com.solroto.digihaler.inhaler

import android.content.Context
import com.polidea.rxandroidble2.RxBleClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(RxBleClient::class, isInAndroidSdk = false)
class ShadowRxBleClient {
    companion object {
        @Implementation
        @JvmStatic
        fun create(context: Context): RxBleClient = SimulatedRxBleClient.shared
    }
}
