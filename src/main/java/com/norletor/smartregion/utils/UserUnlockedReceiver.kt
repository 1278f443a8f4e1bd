/*
 * Runs a callback once when ACTION_USER_UNLOCKED arrives, keeping a single receiver and its
 * callback in companion fields.
 */
package com.norletor.smartregion.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class UserUnlockedReceiver(private val context: Context) : BroadcastReceiver()  {
    companion object {
        private var onUserUnlocked: (() -> Unit)? = null
        private var userUnlockedReceiver: UserUnlockedReceiver? = null

        fun ensureReceiverRegistered(context: Context, onUserUnlocked: (() -> Unit)) {
            // Only the first call registers; since this field is never cleared, later calls keep
            // the first callback.
            if (userUnlockedReceiver == null) {
                val userUnlockedReceiver = UserUnlockedReceiver(context)
                context.registerReceiver(userUnlockedReceiver, IntentFilter(Intent.ACTION_USER_UNLOCKED))

                this.onUserUnlocked = onUserUnlocked
                this.userUnlockedReceiver = userUnlockedReceiver
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        onUserUnlocked?.invoke()
        unregister()
    }

    private fun unregister() {
        // Uses the context given at construction, which is the one the receiver was registered
        // with.
        context.unregisterReceiver(this)
    }
}
