// Stand-in for the board framework's AdvancedSettings: the board's system settings, each read
// from its own Settings.Global key, the default when unset.
package com.norletor.commonframework.provider

import android.content.Context
import android.provider.Settings

object AdvancedSettings {
    const val SHARE_DATA_USAGE = "share_data_usage_enabled"
    const val COUNTRY = "board_country"
    const val WEBSERVICE_SUBDOMAIN = "webservice_subdomain"

    fun isShareDataUsageEnabled(context: Context?, default: Boolean): Boolean =
        Settings.Global.getInt(context!!.contentResolver, SHARE_DATA_USAGE, if (default) 1 else 0) == 1

    fun getCountry(context: Context?, default: String): String? =
        Settings.Global.getString(context!!.contentResolver, COUNTRY) ?: default

    fun getWebserviceSubdomain(context: Context?, default: String): String =
        Settings.Global.getString(context!!.contentResolver, WEBSERVICE_SUBDOMAIN) ?: default
}
