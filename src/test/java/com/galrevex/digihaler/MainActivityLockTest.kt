/*
 * Checks that passcodeEnabled on the localauth channel reports the shadowed KeyguardManager's
 * device-secure flag as it stands at each call, and that isLocked is answered as not implemented.
 */
package com.galrevex.digihaler

import android.app.KeyguardManager
import android.content.Context
import com.galrevex.digihaler.host.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityLockTest {
    @Test
    fun passcodeEnabledAnswersWhetherTheDeviceIsSecure() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = DartSide(activity.flutterEngine!!)
        val keyguard = shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)

        // The flag is flipped between two calls on one engine, so an answer cached from the first
        // call would fail the second assertion.
        keyguard.setIsDeviceSecure(true)
        assertEquals(true, dart.call("com.galrevex.digihaler/localauth", "passcodeEnabled").value)
        keyguard.setIsDeviceSecure(false)
        assertEquals(false, dart.call("com.galrevex.digihaler/localauth", "passcodeEnabled").value)
        assertTrue(dart.call("com.galrevex.digihaler/localauth", "isLocked").notImplemented)
    }
}
