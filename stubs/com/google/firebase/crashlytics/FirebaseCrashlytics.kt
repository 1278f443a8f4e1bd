// Stand-in for Firebase Crashlytics (not served): keeps what it is given and logs it
// (android.util.Log, tag FirebaseCrashlytics); nothing is sent.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {
    private var collectionEnabled = false
    private var userId = ""
    private val customKeys = HashMap<String, String>()

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
        Log.i(TAG, "Collection enabled: $enabled")
    }

    fun setUserId(id: String) {
        userId = id
        Log.i(TAG, "User id: $id")
    }

    fun setCustomKey(key: String, value: String) {
        customKeys[key] = value
        Log.i(TAG, "Custom key $key: $value")
    }

    companion object {
        private const val TAG = "FirebaseCrashlytics"
        private val instance = FirebaseCrashlytics()

        /**
         * Returns the same instance even before FirebaseApp is initialised, unlike Crashlytics,
         * which throws then.
         */
        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
