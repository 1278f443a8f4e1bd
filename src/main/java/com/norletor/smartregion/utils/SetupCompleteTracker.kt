/*
 * Tracks whether the user setup has finished, read from the user_setup_complete secure setting,
 * and calls the listener once when it has. If setup is already done, the listener runs inside the
 * constructor. Otherwise a content observer rereads the setting on each change and unregisters
 * itself on the first read of completed.
 */
package com.norletor.smartregion.utils

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import android.util.Log
import com.norletor.commonframework.SMARTUserHandle

private const val TAG = "SetupCompleteTracker"
private const val USER_SETUP_COMPLETE = "user_setup_complete"

private const val COMPLETED = 1
private const val UNCOMPLETED = 0

class SetupCompleteTracker(context: Context, private val listener: SetupCompleteListener) {

    interface SetupCompleteListener{
        fun onSetupComplete()
    }

    /**
     * This cached value is refreshed only by the observer, not by isSetupCompleted.
     */
    private var setupCompletedState = readSetupCompleteValue(context)

    init {
        if (!setupCompletedState) {
            Log.w(TAG, "User setup was not completed. All URLs are null")
            // Handler() binds to the current thread's Looper, so the tracker must be built on a
            // thread that has one.
            val observer: ContentObserver = object : ContentObserver(Handler()) {
                override fun onChange(selfChange: Boolean) {
                    setupCompletedState = readSetupCompleteValue(context)
                    if (setupCompletedState){
                        context.contentResolver.unregisterContentObserver(this)
                        setupComplete()
                    }
                }
            }
            context.contentResolver.registerContentObserver(
                Settings.Secure.getUriFor(USER_SETUP_COMPLETE),
                false,
                observer
            )
        }
        else{
            setupComplete()
        }
    }

    private fun setupComplete(){
        Log.w(TAG, "User setup was completed. URLs aligned with current region")
        listener.onSetupComplete()
    }

    /**
     * Non-default users count as set up whatever the setting says.
     */
    fun isSetupCompleted() = !SMARTUserHandle.isDefaultUser() || setupCompletedState || setupForTesting

    companion object{
        var setupForTesting: Boolean = false

        fun readSetupCompleteValue(context: Context): Boolean {
            var setupState = false
            try {
                // A missing setting reads as 0; any value other than 1, or any exception, gives
                // false.
                val settingValue = Settings.Secure.getInt(context.contentResolver, USER_SETUP_COMPLETE, 0)
                if (settingValue == COMPLETED) {
                    setupState = true
                }
            } catch (ignored: Exception) {
            }
            return setupState
        }
    }
}
