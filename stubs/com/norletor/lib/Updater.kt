// Stand-in for the board updater's settings: the updater state is read from Settings.Global.
package com.norletor.lib

import android.content.Context
import android.provider.Settings

object Updater {
    enum class UpdateState { IDLE, INSTALLING }

    object UpdateSettings {
        const val UPDATER_STATE = "updater_state"

        fun getUpdaterState(context: Context, default: UpdateState): UpdateState {
            val state = Settings.Global.getString(context.contentResolver, UPDATER_STATE)
            return UpdateState.values().firstOrNull { it.name == state } ?: default
        }
    }
}
