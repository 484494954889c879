package com.galrevex.digihaler

import android.app.Activity

/**
 * A plugin that asks Android for a permission and is handed the result by the activity.
 */
interface Permissionable {
    fun requestPermissions(activity: Activity, callback: (Boolean) -> Unit)

    /**
     * Returns whether the result was for this permissionable's request.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
}
