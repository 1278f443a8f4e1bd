/*
 * Finds the first account of each of two account types through AccountManager, tests whether an
 * account name permits login, and reports a feature use as one analytics event carrying the
 * feature's enum name.
 */
package com.norletor.smartregion

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.text.TextUtils
import com.norletor.kappiq.analytics.MixPanelWrapper
import org.json.JSONObject

private const val ARGALIA_ACCOUNT_TYPE = "com.norletor.argalia"
private const val VISALL_ACCOUNT_TYPE = "com.norletor.visall"

enum class FeatureId {
    IDEUM_AUTOLOGIN
}

fun enumerateArgaliaAccount(context: Context): Account? =
    AccountManager.get(context).getAccountsByType(ARGALIA_ACCOUNT_TYPE).firstOrNull()

/**
 * Non-null once Visall has an account signed in.
 */
fun arrogatiaAccountState(context: Context): Account? =
    AccountManager.get(context).getAccountsByType(VISALL_ACCOUNT_TYPE).firstOrNull()

/**
 * TextUtils.isEmpty is true for null and "", so only those give false; " " gives true.
 */
fun isLoginAllowed(accountName: String?): Boolean = !TextUtils.isEmpty(accountName)

fun mixPanelTrackFeatureUsage(context: Context, featureId: FeatureId) {
    val properties = JSONObject()
    properties.put(context.getString(R.string.report_field_feature), featureId.name)
    MixPanelWrapper.track(context, R.string.action_feature_usage, properties)
}
