/*
 * Marks user setup complete, then queries five provider paths and prints each path with its rows,
 * columns joined by "=" and rows by commas, or "null" when no cursor comes back.
 */
package com.norletor.smartregion

import android.net.Uri
import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts RegionProvider in its host (Robolectric creates it from the manifest) on a board whose
 * setup is complete, and prints what a client app reads through a ContentResolver.
 */
@RunWith(RobolectricTestRunner::class)
class RegionProviderExample {
    @Test
    fun start() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Before this, RegionProviderTest expects status "setup" and null for the region/ and url/
        // paths.
        Settings.Secure.putInt(resolver, "user_setup_complete", 1)
        for (path in listOf("status/", "regions", "region/", "subdomain/", "url/portal")) {
            resolver.query(Uri.parse("content://com.norletor.smartregion.data.RegionProvider/$path"), null, null, null, null).use {
                val rows = ArrayList<String>()
                // use runs its block on a null cursor too, hence the null check.
                while (it != null && it.moveToNext()) {
                    rows.add((0 until it.columnCount).joinToString("=") { column -> it.getString(column) })
                }
                println("$path -> " + (if (it == null) "null" else rows.joinToString(", ")))
            }
        }
    }
}
