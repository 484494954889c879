/*
 * Keeps one pending callback: requestPermissions stores it and asks Android, and the result under
 * the matching code invokes it once and then clears it.
 */
package com.galrevex.digihaler

import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat

/**
 * Asks for one permission under its own request code and answers the kept callback with whether
 * it was granted.
 */
class PermissionableDelegate(private val requestCode: Int, private val permission: String) : Permissionable {
    private var callback: ((Boolean) -> Unit)? = null

    override fun requestPermissions(activity: Activity, callback: (Boolean) -> Unit) {
        this.callback = callback
        ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != this.requestCode) return false

        val index = permissions.indexOf(permission)
        // A permission missing from the result, or a grantResults array too short to reach its
        // index, counts as denied.
        val isGranted = index >= 0 && grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
        callback?.invoke(isGranted)
        // Cleared after use, so a repeated result under the same code still returns true but calls
        // nothing.
        callback = null
        return true
    }
}
