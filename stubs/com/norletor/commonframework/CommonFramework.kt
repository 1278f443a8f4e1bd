// Stand-in for the board framework (SMARTUserHandle, SMARTPersistenceStorage, SMARTUpdateService):
// answers from the process's user and from Settings.Global values.
package com.norletor.commonframework

import android.content.Context
import android.os.Process
import android.provider.Settings

object SMARTUserHandle {
    fun isDefaultUser(): Boolean = Process.myUserHandle().hashCode() == 0
}

object SMARTPersistenceStorage {
    const val MODULE_TYPE = "board_module_type"

    fun getModuleType(context: Context?): Int = Settings.Global.getInt(context!!.contentResolver, MODULE_TYPE, 0)
}

class SMARTUpdateService private constructor(private val context: Context) {
    val isBootUpdatesCompleted: Boolean
        get() = Settings.Global.getInt(context.contentResolver, BOOT_UPDATES_COMPLETED, 1) == 1

    val isUpdatePowerState: Boolean
        get() = Settings.Global.getInt(context.contentResolver, UPDATE_POWER_STATE, 0) == 1

    companion object {
        const val BOOT_UPDATES_COMPLETED = "boot_updates_completed"
        const val UPDATE_POWER_STATE = "update_power_state"

        fun create(context: Context) = SMARTUpdateService(context)
    }
}
