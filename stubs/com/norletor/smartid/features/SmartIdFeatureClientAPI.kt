// Stand-in for the ID service's feature client: a feature is enabled when the Settings.Global
// value keyed by its id is 1.
package com.norletor.smartid.features

import android.content.Context
import android.provider.Settings
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single

class SmartIdFeatureClientAPI(private val context: Context) {
    fun getFeatureEnabled(id: String): Single<Boolean> = Single.fromCallable { isEnabled(id) }

    fun observeFeatureEnabled(id: String): Observable<Boolean> = Observable.fromCallable { isEnabled(id) }

    private fun isEnabled(id: String) = Settings.Global.getInt(context.contentResolver, id, 0) == 1
}
