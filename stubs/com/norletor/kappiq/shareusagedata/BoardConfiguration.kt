// Stand-in for the analytics library's board configuration: a SHA-256 hash of the build number.
package com.norletor.kappiq.shareusagedata

import android.content.Context
import android.os.Build
import java.security.MessageDigest

object BoardConfiguration {
    fun getHashedBuildNumber(context: Context?): String =
        MessageDigest.getInstance("SHA-256").digest(Build.DISPLAY.toByteArray()).joinToString("") { "%02x".format(it) }
}
