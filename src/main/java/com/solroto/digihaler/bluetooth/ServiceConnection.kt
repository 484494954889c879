/*
 * Keeps the service unwrapped from a ServiceBinder when binding succeeds, and runs callbacks that
 * were waiting for it. Callbacks added before connection are queued; those added afterwards run at
 * once.
 */
package com.solroto.digihaler.bluetooth

import android.content.ComponentName
import android.os.IBinder

class ServiceConnection<S> : android.content.ServiceConnection {

    private var _service: S? = null
    /**
     * Throws while disconnected, so check connected first.
     */
    val service : S get() = _service ?: throw RuntimeException("Service is null")
    val connected get() = _service != null

    private val callbacks = ArrayList<() -> Unit>()

    // In the case the service is already connected, the callback is immediately called.
    // Otherwise, it waits until onServiceConnected.
    fun addCallback(callback: () -> Unit) {
        if (connected) {
            callback()
        } else {
            callbacks.add(callback)
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Callbacks added after this are queued until the next connection.
        _service = null
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        try {
            // Only the ServiceBinder class is checked at runtime, because S is erased.
            @Suppress("UNCHECKED_CAST")
            _service = (service as ServiceBinder<S>).service
            callbacks.forEach { callback -> callback() }
            // Clearing means each queued callback runs only once.
            callbacks.clear()

        } catch (e: ClassCastException) {
            throw RuntimeException("Connected service ($service) does not match generic type specified.")
        }
    }
}
