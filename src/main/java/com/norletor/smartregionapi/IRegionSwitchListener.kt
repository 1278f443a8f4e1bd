/*
 * Lists the outcomes of a region switch: success, unknown, or which step failed.
 */
package com.norletor.smartregionapi

interface IRegionSwitchListener {
    enum class RegionSwitchResult {
        UNKNOWN,
        SUCCESS,
        FAILED_NO_SUCH_REGION,
        FAILED_REGION_ALREADY_SET,
        FAILED_FETCH_MAPPING,
        FAILED_SET_REGION,
        FAILED_REMOVE_BOARD_ACCOUNT,
        FAILED_TRACK_ID_FEATURE
    }
}
