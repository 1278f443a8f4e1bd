/*
 * Reads the multiple-region switch from the SmartId feature service and reports back only through
 * callbacks. One function watches the switch and fires the start callback each time it reports
 * enabled; the other checks it once and, when enabled, fetches an access token before deleting the
 * board account, mapping each outcome to a RegionSwitchResult.
 */
package com.norletor.smartregion.utils

import android.content.Context
import com.norletor.smartid.client.SmartIdBoardClient
import com.norletor.smartid.features.SmartIdFeatureClientAPI
import com.norletor.smartregionapi.IRegionSwitchListener.RegionSwitchResult

object IdUtils {
    const val BOARD_MIGRATION_ID_FEATURE = "switch:id.norletor.com/feature/enable_multiple_region_support"

    fun observeIDMigrationFeature(context: Context, onMigrationStart: () -> Unit, onMigrationError: (String) -> Unit) {
        SmartIdFeatureClientAPI(context).observeFeatureEnabled(BOARD_MIGRATION_ID_FEATURE)
            .subscribe({
                if (it) {
                    onMigrationStart()
                }
            }, {
                // Errors whose message is null are dropped without calling onMigrationError.
                it.message?.let { error -> onMigrationError(error) }
            })
    }

    fun doIdRemoveBoardAccountRequests(context: Context, onResult: (RegionSwitchResult, String) -> Unit) {
        SmartIdFeatureClientAPI(context).getFeatureEnabled(BOARD_MIGRATION_ID_FEATURE).subscribe({ enabled ->
            if (enabled) {
                val idBoardClient = SmartIdBoardClient(context)
                // The token is requested before deleteAccount; if getting it fails, the result is
                // still SUCCESS, carrying the token error text.
                idBoardClient.accessToken.subscribe({
                    idBoardClient.deleteAccount().subscribe({
                        onResult(RegionSwitchResult.SUCCESS, "Board account deleted")
                    }, {
                        onResult(RegionSwitchResult.FAILED_REMOVE_BOARD_ACCOUNT, it.localizedMessage)
                    }) }, {
                    onResult(RegionSwitchResult.SUCCESS, it.localizedMessage)
                })
            } else {
                onResult(RegionSwitchResult.SUCCESS, "No board account delete required")
            }
        }, {
            onResult(RegionSwitchResult.FAILED_TRACK_ID_FEATURE, "Can not read ID feature state, check internet: ${it.message}")
        })
    }
}
