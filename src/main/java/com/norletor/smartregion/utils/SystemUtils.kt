/*
 * Holds two system helpers: a suspending reboot after a delay, and a check that reports whether an
 * update is in progress.
 */
package com.norletor.smartregion.utils

import android.content.Context
import android.os.PowerManager
import android.util.Log
import com.norletor.commonframework.SMARTUpdateService
import com.norletor.lib.Updater.UpdateSettings
import com.norletor.lib.Updater.UpdateState
import kotlinx.coroutines.delay

object SystemUtils {
    private const val TAG = "RegionProvider:SysUtils"
    private const val REBOOT_REASON = "deviceowner"

    suspend fun scheduleReboot(context: Context, timeout: Long) {
        // The timeout is in milliseconds; cancelling the coroutine during this delay skips the
        // reboot.
        delay(timeout)
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        Log.d(TAG, "Rebooting the board")
        powerManager.reboot(REBOOT_REASON)
    }

    fun isUpdateInProgress(context: Context) : Boolean {
        val smartUpdateService = SMARTUpdateService.create(context)
        // Any one of three conditions counts: boot updates unfinished, the update power state, or
        // updater state INSTALLING, with IDLE assumed when unset.
        return !smartUpdateService.isBootUpdatesCompleted ||
                smartUpdateService.isUpdatePowerState ||
                UpdateSettings.getUpdaterState(context, UpdateState.IDLE) == UpdateState.INSTALLING
    }
}
