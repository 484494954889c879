// Stand-in for Android's part of the host, which Robolectric leaves out: a service that the app
// starts gets created once and handed each start; a bound service's binder is delivered to the
// connection. One instance per service, created on demand, as Android would.
package com.galrevex.digihaler.host

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl

object AndroidHost {
    private val services = mutableMapOf<Class<*>, Service>()
    private val binders = mutableMapOf<Class<*>, IBinder?>()
    private var startId = 0
    private var application: Application? = null

    /** The running instance of a service, created (onCreate) if it isn't running. */
    fun <T : Service> service(serviceClass: Class<T>): T {
        // Robolectric starts each test in a new application, with none of its services running.
        if (application !== RuntimeEnvironment.getApplication()) {
            services.clear()
            binders.clear()
            application = RuntimeEnvironment.getApplication()
        }
        services[serviceClass]?.let { running ->
            // A service that stopped itself and has no binding is destroyed; the next use makes a new one.
            if (!shadowOf(running).isStoppedBySelf || binders.containsKey(serviceClass)) return serviceClass.cast(running)
            running.onDestroy()
            services.remove(serviceClass)
        }
        // Known before onCreate, which may run the main looper's other tasks.
        val controller = Robolectric.buildService(serviceClass)
        services[serviceClass] = controller.get()
        return controller.create().get()
    }

    fun <T : Service> running(serviceClass: Class<T>): T? =
        services[serviceClass]?.takeIf { application === RuntimeEnvironment.getApplication() }?.let { serviceClass.cast(it) }

    private fun serviceClass(intent: Intent) = Class.forName(intent.component!!.className).asSubclass(Service::class.java)

    internal fun start(intent: Intent) {
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId)
    }

    internal fun bind(intent: Intent, connection: ServiceConnection) {
        val serviceClass = serviceClass(intent)
        val service = service(serviceClass)
        val binder = binders.getOrPut(serviceClass) { service.onBind(intent) }
        connection.onServiceConnected(intent.component, binder)
    }

}

/**
 * Hands the app's startService and bindService calls to [AndroidHost], on the main thread, as Android
 * calls back.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class ShadowHostContextImpl : ShadowContextImpl() {

    @Implementation
    override fun startService(service: Intent): ComponentName? {
        val intent = Intent(service)
        Handler(Looper.getMainLooper()).post { AndroidHost.start(intent) }
        return super.startService(service)
    }

    @Implementation
    override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
        val intent = Intent(service)
        Handler(Looper.getMainLooper()).post { AndroidHost.bind(intent, conn) }
        return true
    }
}
