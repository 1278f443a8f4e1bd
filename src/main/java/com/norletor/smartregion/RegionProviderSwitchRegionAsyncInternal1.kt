package com.norletor.smartregion

import android.os.Messenger
import android.util.Log
import com.norletor.smartregion.utils.IdUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body of [RegionProvider] region switching: fetches the region mapping,
 * then removes the board account requests before the switch goes on.
 */
internal class RegionProviderSwitchRegionAsyncInternal1(private val provider: RegionProvider, private val newRegion: String, private val explicitUserAction: Boolean, private val messenger: Messenger) : suspend (CoroutineScope) -> Unit {
    private var p: CoroutineScope? = null
    private suspend fun doResume() {
        val mappingResponse = provider.fetchMappingAsyncInternal()
        Log.d("RegionProvider", "Fetch Mapping result = $mappingResponse")
        // The switch starts inside this callback, so it waits until the removal requests have
        // answered.
        IdUtils.doIdRemoveBoardAccountRequests(provider.context!!) { removeMappingResponse, _ ->

            if (removeMappingResponse == null) {
                Log.d("IdUtils", "removeMappingRequests() failed")
                Log.d("IdUtils", "fetchMappings() finished")
            }
            else {
                Log.d("IdUtils", "fetchMappings result = $removeMappingResponse")
            }
            // Runs whether or not removal failed, so a null response never blocks the switch; the
            // mapping fetched earlier is passed on.
            provider.doSwitchRegionAsyncInternal(newRegion, mappingResponse, explicitUserAction, messenger)
        }
    }

    override suspend fun invoke(p: CoroutineScope) {
        this.p = p
        doResume()
    }
}
