// Stand-in for the analytics library: events and common data are written to the log
// (android.util.Log, tag MixPanelWrapper) instead of being sent.
package com.norletor.kappiq.analytics

import android.content.Context
import android.os.Build
import android.util.Log
import com.norletor.kappiq.shareusagedata.BoardConfiguration
import org.json.JSONObject

object MixPanelFormatter {
    fun formatModuleType(moduleType: Int): String = if (moduleType == 0) "No module" else "Module $moduleType"
}

object MixPanelWrapper {
    private const val TAG = "MixPanelWrapper"

    fun initializeCommonData(context: Context?) {
        Log.i(TAG, "Common data: build = " + BoardConfiguration.getHashedBuildNumber(context) + ", board = " + Build.BOARD)
    }

    fun track(context: Context?, eventNameRes: Int, properties: JSONObject) {
        Log.i(TAG, "Track " + context!!.getString(eventNameRes) + " " + properties)
    }
}
