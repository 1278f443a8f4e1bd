/*
 * Keeps the parsed mapping in memory and answers lookups from it, while the chosen region code
 * lives only in shared preferences. The constructor loads once through reloadMapping, and later
 * reloads swap in new data only after a whole file or asset has parsed. Every region lookup passes
 * through regions(), so a mapping without a regions object answers false, an empty map or null
 * rather than throwing.
 */
package com.norletor.smartregion.data

import android.content.Context
import android.util.Log
import com.norletor.smartregion.storage.StorageUtils
import org.json.JSONObject

/**
 * The region mapping (regions.json): the downloaded file when there is one, else the bundled
 * asset. Format: {"regions": {"<code>": {"name": "<name>", "urls": {"<key>": "<url>"}}},
 * "countries": {"<country code>": "<region code>"}}.
 */
class RegionMapping(private val context: Context) {
    private var mapping = JSONObject()

    init {
        reloadMapping(context)
    }

    /**
     * Read from the preferences at each access, so that a region stored by setCurrentRegion is
     * seen at once.
     */
    val currentRegionCode: String
        get() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REGION_KEY, DEFAULT_REGION)!!

    /**
     * A failed read keeps the mapping in memory.
     */
    fun reloadMapping(context: Context): Boolean {
        // The downloaded file is tried first and the bundled asset only when that read yields
        // null; null from both returns false before mapping changes.
        val data = StorageUtils.loadFileData(StorageUtils.getMappingFile(context))
            ?: StorageUtils.loadAssetData(context, StorageUtils.getMappingAssetPath(context))
            ?: return false
        mapping = data
        Log.d(TAG, "Mapping loaded: " + regions().names())
        return true
    }

    /**
     * Reports whether the stored region code is a key of regions; a stored "atlantis" gives false.
     */
    fun reloadRegion(context: Context): Boolean = hasRegion(currentRegionCode)

    fun hasRegion(code: String): Boolean = regions().has(code)

    fun getRegions(context: Context): Map<String, String> {
        val regions = regions()
        val result = LinkedHashMap<String, String>()
        for (code in regions.keys()) {
            result[code] = regions.getJSONObject(code).optString("name", code)
        }
        return result
    }

    /**
     * A missing countries object or an unlisted country gives "default", e.g. "ZZ".
     */
    fun getRegion(countryCode: String): String =
        mapping.optJSONObject("countries")?.optString(countryCode, DEFAULT_REGION) ?: DEFAULT_REGION

    fun getUrl(key: String): String? =
        regions().optJSONObject(currentRegionCode)?.optJSONObject("urls")?.optString(key, null)

    fun getCurrentRegionName(context: Context): String {
        val code = currentRegionCode
        return regions().optJSONObject(code)?.optString("name", code) ?: code
    }

    private fun regions(): JSONObject = mapping.optJSONObject("regions") ?: JSONObject()

    companion object {
        private const val TAG = "RegionProvider:RegionMapping"
        private const val PREFS = "region_prefs"
        private const val REGION_KEY = "region"
        private const val DEFAULT_REGION = "default"

        // commit writes at once and returns whether it succeeded; the code is stored without being
        // checked against the mapping.
        fun setCurrentRegion(context: Context, code: String): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(REGION_KEY, code).commit()
    }
}
