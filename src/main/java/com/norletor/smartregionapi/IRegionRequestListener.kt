/*
 * Lists the outcomes a region-mapping request can report.
 */
package com.norletor.smartregionapi

interface IRegionRequestListener {
    enum class RegionResponse {
        UNKNOWN,
        SUCCESS,
        SUCCESS_UPDATED,
        SUCCESS_NO_CHANGES,
        FAILED
    }
}
