/*
 * Exercises RegionProvider only as a client would, through the app's ContentResolver under
 * Robolectric: query paths answer single strings, update stores a region and call runs named
 * methods answering in a Bundle. Each test first sets board state through Settings, shared
 * preferences and AccountManager. Work posted to the main looper runs only when a test idles it,
 * so assertions before and after idle() see the provider at start and after its deferred work.
 * Fetches go to a local GatewayServer that serves files written into a temporary folder.
 */
package com.norletor.smartregion

import android.accounts.Account
import android.accounts.AccountManager
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Messenger
import android.os.PowerManager
import android.os.UserManager
import android.provider.Settings
import com.google.firebase.FirebaseApp
import com.norletor.gateway.GatewayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.nio.file.Files
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RegionProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver
    /**
     * JUnit creates a new instance per test, so each test serves from its own empty folder.
     */
    private val gatewayRoot = Files.createTempDirectory("gateway").toFile()
    private val bundledMapping = File("src/main/assets/full-config-files/regions.json").readText()

    @After
    fun tearDown() {
        // FirebaseApp keeps initialised apps in static state; clearing them lets the next test
        // assert that none exists before idling.
        FirebaseApp.clearInstancesForTest()
    }

    private fun uri(path: String) = Uri.parse("content://$AUTHORITY/$path")

    /**
     * Answers the first column of the first row, or null when there is no cursor or no row.
     */
    private fun query(path: String): String? =
        resolver.query(uri(path), null, null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }

    /**
     * The path alone names the region, so the values are empty; the result is the count the
     * provider reports.
     */
    private fun update(path: String) = resolver.update(uri(path), ContentValues(), null, null)

    private fun completeSetup() = Settings.Secure.putInt(resolver, "user_setup_complete", 1)

    /**
     * Writes the same preferences file and key that RegionMapping reads, skipping the provider's
     * checks, so unknown codes such as "atlantis" can be stored.
     */
    private fun storeRegion(code: String) = context.getSharedPreferences("region_prefs", Context.MODE_PRIVATE).edit().putString("region", code).commit()

    private fun global(key: String) = Settings.Global.getString(resolver, key)

    /**
     * Runs everything due on the main looper now; idleFor also advances the clock, which delayed
     * work needs.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }

    /**
     * The grant lasts for the rest of the test, so assertCallRefusedWithoutPermission must come
     * before the first call.
     */
    private fun call(method: String, extras: Bundle? = null): Bundle {
        shadowOf(context).grantPermissions(RegionProvider.ACCESS_SMART_SYSTEM_PERMISSION)
        return resolver.call(uri(""), method, null, extras)!!
    }

    private fun assertCallRefusedWithoutPermission(method: String) {
        try {
            resolver.call(uri(""), method, null, null)
            // fail throws AssertionError, which the SecurityException catch does not take, so an
            // allowed call fails the test.
            fail("call without permission")
        } catch (expected: SecurityException) {
        }
    }

    /** Registers an observer of [observed]; answers whether it has been notified. */
    private fun observe(observed: Uri): () -> Boolean {
        // Shared by the observer and the returned lambda, so each call of the lambda reads the
        // latest value.
        var notified = false
        resolver.registerContentObserver(observed, false, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) {
                notified = true
            }
        })
        return { notified }
    }

    /** Calls with a RESULT_MESSENGER; answers the call's own result and the one sent by message. */
    private fun callAsync(method: String, resultKey: String, extras: Bundle = Bundle()): Pair<String?, String?> {
        var sent: String? = null
        // The handler runs on the main looper, so sent is set only when waitFor idles it.
        extras.putParcelable("RESULT_MESSENGER", Messenger(Handler(Looper.getMainLooper()) {
            sent = it.data.getString(resultKey)
            true
        }))
        // The immediate answer: "UNKNOWN" when the work goes on in the background, else the final
        // result, which is then also sent.
        val answer = call(method, extras).getString(resultKey)
        // If no message comes within the wait, sent stays null and the pair says so.
        waitFor { sent != null }
        return answer to sent
    }

    private fun switchAsync(region: String) = callAsync("METHOD_SWITCH_REGION", "REGION_SWITCH_RESULT",
        Bundle().apply { putString("REGION_PARAMETER", region); putBoolean("REGION_EXPLICIT_USER_ACTION_PARAMETER", true) })

    private fun waitFor(condition: () -> Boolean) {
        // The condition is checked before any sleep, so one already true returns at once;
        // otherwise up to about 500 rounds of 20 ms pass, each letting background threads progress
        // and then delivering what they posted to the main looper. A timeout returns quietly and
        // leaves the caller's assertion to fail.
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * GatewayServer answers /gateway/regions.json from this file, so rewriting it changes the next
     * fetch and deleting it gives 404.
     */
    private fun serve(content: String) = File(gatewayRoot, "regions.json").writeText(content)

    private fun gateway() = GatewayServer(gatewayRoot, File(System.getProperty("test.tls.keystore")), "changeit")

    @Test
    fun start_hostCreatesProviderWhichLoadsMappingAndInitialisesOnMainThread() {
        // The mapping already answers although nothing posted to the main looper has run and
        // Firebase is not yet set up.
        assertEquals("default", query("country_region/US"))
        assertTrue(FirebaseApp.getApps(context).isEmpty())

        idle()
        assertEquals(1, FirebaseApp.getApps(context).size)
        assertTrue(logs("FirebaseCrashlytics").contains("Collection enabled: true"))
        assertTrue(logs("MixPanelWrapper").any { it.startsWith("Common data") })
    }

    @Test
    fun status_isSetupUntilSetupCompletes_thenObserversNotifiedAndInitTracked() {
        Settings.Global.putString(resolver, "board_country", "DE")
        assertEquals("setup", query("status/"))
        assertNull(query("region/"))
        assertNull(query("url/portal"))
        val notified = observe(uri("status/"))

        completeSetup()
        idle()
        assertTrue(notified())
        assertEquals("ready", query("status/"))
        assertTrue(logs("MixPanelWrapper").contains("Track Region Init {\"Region\":\"default\",\"Country\":\"DE\"}"))
    }

    @Test
    fun region_answersCurrentRegionAfterSetup() {
        completeSetup()
        assertEquals("default", query("region/"))
    }

    @Test
    fun updateRegion_storesKnownRegionsDuringSetupOnly_andSetsSuggestedRegionFlag() {
        Settings.Global.putString(resolver, "board_country", "DE")
        // DE maps to eu (see countryRegion), so storing eu sets the flag to "1" and storing cn
        // sets it to "0": the flag tells whether the region matches the board's country.
        assertEquals(1, update("region/eu"))
        assertEquals("1", global("enableLocationBasedServiceRegion"))
        assertEquals(1, update("region/cn"))
        assertEquals("0", global("enableLocationBasedServiceRegion"))
        assertEquals(0, update("region/atlantis"))

        completeSetup()
        idle()
        // After setup, update refuses even a known region, and cn stays.
        assertEquals(0, update("region/eu"))
        assertEquals("cn", query("region/"))
    }

    @Test
    fun regions_listsEveryRegionOfTheMapping() {
        val rows = resolver.query(uri("regions"), null, null, null, null)!!.use {
            generateSequence { if (it.moveToNext()) it.getString(0) + "=" + it.getString(1) else null }.toList()
        }
        assertEquals(listOf("default=Global", "eu=Europe", "cn=China"), rows)
    }

    @Test
    fun countryRegion_answersTheCountrysRegion_defaultForUnlistedCountry() {
        assertEquals("eu", query("country_region/DE"))
        assertEquals("default", query("country_region/ZZ"))
    }

    @Test
    fun url_answersTheCurrentRegionsUrl_nullForUnknownKey() {
        completeSetup()
        // Seen at once because currentRegionCode reads the preferences on each access.
        storeRegion("eu")
        assertEquals("https://portal.eu.vendor.example", query("url/portal"))
        assertNull(query("url/unknown"))
    }

    @Test
    fun subdomain_bundledSystemSubdomainIsSelectedAfterUnlock_withItsMapping() {
        completeSetup()
        Settings.Global.putString(resolver, "webservice_subdomain", "staging")
        assertEquals("prod", query("subdomain/"))

        idle()
        // After idling, the staging subdomain is taken and URLs come from its own mapping.
        assertEquals("staging", query("subdomain/"))
        assertEquals("https://portal.staging.vendor.example", query("url/portal"))
    }

    @Test
    fun subdomain_withoutBundledMappingIsProd() {
        completeSetup()
        Settings.Global.putString(resolver, "webservice_subdomain", "qa")
        query("status/")
        idle()
        // qa has no bundled mapping, so the subdomain stays prod and URLs come from the prod
        // mapping.
        assertEquals("prod", query("subdomain/"))
        assertEquals("https://portal.vendor.example", query("url/portal"))
    }

    @Test
    fun calls_needPermission_reloadAnswersCallResult_unknownMethodAnswersNothing() {
        assertCallRefusedWithoutPermission("METHOD_RELOAD_MAPPING")
        assertTrue(call("METHOD_RELOAD_MAPPING").getBoolean("CALL_RESULT"))
        assertTrue(call("METHOD_RELOAD_REGION").getBoolean("CALL_RESULT"))
        assertTrue(call("METHOD_UNKNOWN").isEmpty)

        storeRegion("atlantis")
        // RELOAD_REGION reports whether the stored code is in the mapping, as
        // RegionMapping.reloadRegion does.
        assertFalse(call("METHOD_RELOAD_REGION").getBoolean("CALL_RESULT"))
    }

    /**
     * Steps through one gateway: an unchanged file, a new one, the same one again, invalid JSON
     * and a missing file; only the new file is written, and failures leave the file and checksum
     * as they were.
     */
    @Test
    fun fetchMapping_keepsOnlyNewValidFiles() {
        val mappingFile = File(context.filesDir, "regions.json")
        val newMapping = bundledMapping.replace("\"China\"", "\"Mainland China\"")
        gateway().use {
            serve(bundledMapping)
            assertEquals("SUCCESS_NO_CHANGES", call("METHOD_FETCH_MAPPING").getString("REQUEST_RESULT"))
            assertFalse(mappingFile.exists())

            serve(newMapping)
            assertEquals("SUCCESS_UPDATED", call("METHOD_FETCH_MAPPING").getString("REQUEST_RESULT"))
            assertEquals(newMapping, mappingFile.readText())
            assertEquals("SUCCESS_NO_CHANGES", call("METHOD_FETCH_MAPPING").getString("REQUEST_RESULT"))
            // A lambda, so each call reads the preferences afresh; the key ends in prod, the
            // subdomain these tests run under.
            val storedChecksum = { context.getSharedPreferences("region_prefs", Context.MODE_PRIVATE).getString("region_file_checksum_prod", null) }
            val checksum = storedChecksum()

            serve("{\"regions\": ")
            assertEquals("FAILED", call("METHOD_FETCH_MAPPING").getString("REQUEST_RESULT"))
            File(gatewayRoot, "regions.json").delete()
            assertEquals("FAILED", call("METHOD_FETCH_MAPPING").getString("REQUEST_RESULT"))
            assertEquals(newMapping, mappingFile.readText())
            assertEquals(checksum, storedChecksum())
        }
        // With the gateway closed, reloading reads the downloaded file in preference to the asset,
        // so the last region, cn, now has the new name.
        assertTrue(call("METHOD_RELOAD_MAPPING").getBoolean("CALL_RESULT"))
        assertEquals("Mainland China", resolver.query(uri("regions"), null, null, null, null)!!.use {
            it.moveToLast()
            it.getString(1)
        })
    }

    @Test
    fun fetchMapping_withMessengerAnswersUnknownAndSendsTheResult() {
        // The served text differs from the bundled file, so the fetch counts as an update.
        serve(bundledMapping.replace("Europe", "EU"))
        val (answer, sent) = gateway().use { callAsync("METHOD_FETCH_MAPPING", "REQUEST_RESULT") }
        assertEquals("UNKNOWN", answer)
        assertEquals("SUCCESS_UPDATED", sent)
    }

    @Test
    fun switchRegion_sync_setsKnownRegionsOnly_explicitActionSetsFlagAndNotifies() {
        completeSetup()
        Settings.Global.putString(resolver, "board_country", "DE")
        val notified = observe(Uri.parse("content://$AUTHORITY"))
        assertEquals("SUCCESS", call("METHOD_SWITCH_REGION", Bundle().apply {
            putString("REGION_PARAMETER", "eu"); putBoolean("REGION_EXPLICIT_USER_ACTION_PARAMETER", true) })
            .getString("REGION_SWITCH_RESULT"))
        idle()
        assertTrue(notified())
        assertEquals("1", global("enableLocationBasedServiceRegion"))
        // The synchronous path answers FAILED_SET_REGION for an unknown region, where the
        // asynchronous one answers FAILED_NO_SUCH_REGION.
        assertEquals("FAILED_SET_REGION", call("METHOD_SWITCH_REGION", Bundle().apply { putString("REGION_PARAMETER", "atlantis") })
            .getString("REGION_SWITCH_RESULT"))
        assertEquals("eu", query("region/"))
    }

    @Test
    fun switchRegion_async_answersAtOnceForUnknownOrCurrentRegion() {
        completeSetup()
        assertEquals("FAILED_NO_SUCH_REGION" to "FAILED_NO_SUCH_REGION", switchAsync("atlantis"))
        assertEquals("FAILED_REGION_ALREADY_SET" to "FAILED_REGION_ALREADY_SET", switchAsync("default"))
    }

    @Test
    fun switchRegion_async_fetchesMappingRemovesBoardAccountSetsRegionAndReboots() {
        completeSetup()
        Settings.Global.putString(resolver, "board_country", "DE")
        // SmartIdFeatureClientAPI treats a value of 1 under the feature id as enabled.
        Settings.Global.putInt(resolver, "switch:id.norletor.com/feature/enable_multiple_region_support", 1)
        val accounts = AccountManager.get(context)
        // Account type and token type match SmartIdBoardClient's constants, so it finds the token
        // and can delete this account.
        val board = Account("board", "com.norletor.smartid.board")
        accounts.addAccountExplicitly(board, null, null)
        accounts.setAuthToken(board, "access", "token")
        serve(bundledMapping)
        val powerManager = shadowOf(context.getSystemService(PowerManager::class.java))

        gateway().use {
            // The test expects a mapping fetch from the gateway, the board account's removal, the
            // region set, the region-notification flag stored and, later, a reboot.
            assertEquals("UNKNOWN" to "SUCCESS", switchAsync("eu"))
            assertEquals("eu", query("region/"))
            assertEquals("1", global("enableLocationBasedServiceRegion"))
            assertEquals(0, accounts.getAccountsByType("com.norletor.smartid.board").size)
            assertTrue(context.getSharedPreferences("notifications_prefs", Context.MODE_PRIVATE)
                .getBoolean("com.norletor.smartregion.notification.region", false))
            waitFor { powerManager.timesRebooted > 0 }

            Settings.Global.putString(resolver, "updater_state", "INSTALLING")
            assertEquals("UNKNOWN" to "SUCCESS", switchAsync("cn"))
        }
        Thread.sleep(2500) // a reboot wrongly scheduled during the update would have come by now
        // Exactly one reboot, from the first switch; the switch made while the updater state is
        // INSTALLING succeeds without adding one.
        assertEquals(listOf("deviceowner"), powerManager.rebootReasons)
    }

    @Test
    fun switchRegion_async_serverDownFailsFetchMapping() {
        completeSetup()
        assertEquals("UNKNOWN" to "FAILED_FETCH_MAPPING", switchAsync("eu"))
        assertEquals("default", query("region/"))
    }

    @Test
    fun otherUser_isRedirectedToSystemUsersProvider() {
        val redirected = ArrayList<Uri>()
        // A provider registered for user 0 under the userId@authority form; it records the URIs it
        // gets and echoes call methods.
        ShadowContentResolver.registerProviderInternal("0@$AUTHORITY", object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
                MatrixCursor(arrayOf("STATUS")).apply { redirected.add(uri); addRow(arrayOf("ready")) }
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = redirected.add(uri).let { 1 }
            override fun call(method: String, arg: String?, extras: Bundle?) = Bundle().apply { putString("METHOD", method) }
            override fun insert(uri: Uri, v: ContentValues?) = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun getType(uri: Uri) = null
        })
        // Android takes the user from uid / 100000, so this uid is app 10001 of user 10, not the
        // system user.
        ShadowProcess.setUid(10 * 100000 + 10001)

        assertEquals("ready", query("status/"))
        assertEquals(1, update("region/eu"))
        // The permission is still checked by this user's provider before anything is forwarded.
        assertCallRefusedWithoutPermission("METHOD_SWITCH_REGION")
        assertEquals("METHOD_RELOAD_REGION", call("METHOD_RELOAD_REGION").getString("METHOD"))
        // Only query and update were recorded, each with its path kept and the authority prefixed
        // by 0@.
        assertEquals(listOf(Uri.parse("content://0@$AUTHORITY/status/"), Uri.parse("content://0@$AUTHORITY/region/eu")), redirected)
    }

    @Test
    fun directBoot_initialisationWaitsForUserUnlocked() {
        val userManager = shadowOf(context.getSystemService(UserManager::class.java))
        userManager.setUserUnlocked(false)
        query("status/")
        idle()
        assertTrue(FirebaseApp.getApps(context).isEmpty())

        userManager.setUserUnlocked(true)
        context.sendBroadcast(Intent(Intent.ACTION_USER_UNLOCKED))
        idle()
        assertEquals(1, FirebaseApp.getApps(context).size)
    }

    @Test
    fun afterUnlock_crashReportingStaysOffWithoutShareUsageConsent() {
        Settings.Global.putInt(resolver, "share_data_usage_enabled", 0)
        query("status/")
        idle()
        // With share_data_usage_enabled 0, collection is switched off and nothing else is logged
        // under that tag.
        assertEquals(listOf("Collection enabled: false"), logs("FirebaseCrashlytics"))
    }

    @Test
    fun regionNotification_showsTenSecondsAfterStartWhenFlagged_andClearsFlag() {
        val prefs = context.getSharedPreferences("notifications_prefs", Context.MODE_PRIVATE)
        prefs.edit().putBoolean("com.norletor.smartregion.notification.region", true).commit()
        completeSetup()
        storeRegion("eu")
        query("status/")
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

        // At 9 seconds the flag is already cleared but no notification shows; at 10 it does, with
        // the stored region's name.
        idleFor(9)
        assertEquals(0, notifications.allNotifications.size)
        assertFalse(prefs.getBoolean("com.norletor.smartregion.notification.region", true))
        idleFor(1)
        assertEquals("The board now uses the Europe service region",
            shadowOf(notifications.allNotifications.single()).contentText)
    }

    @Test
    fun idFeatureTracking_autologinTriggeredSetsMigrationFlags() {
        completeSetup()
        AccountManager.get(context).addAccountExplicitly(Account("user", "com.norletor.visall"), null, null)
        query("status/")
        // A VISALL account makes arrogatiaAccountState non-null; after 20 seconds the test expects
        // the autologin feature tracked, enableAutoLogin set to 0 and the migration marked
        // complete.
        idleFor(20)
        assertTrue(logs("MixPanelWrapper").contains("Track Feature Usage {\"Feature\":\"IDEUM_AUTOLOGIN\"}"))
        assertEquals("0", global("com.norletor.enableAutoLogin"))
        assertEquals("1", global("serviceRegionMigrationComplete"))
    }

    @Test
    fun idFeatureTracking_loginStillAllowedLeavesFlags() {
        completeSetup()
        AccountManager.get(context).addAccountExplicitly(Account("teacher", "com.norletor.argalia"), null, null)
        query("status/")
        idleFor(25)
        assertNull(global("serviceRegionMigrationComplete"))
    }

    @Test
    fun idFeatureTracking_regionNotDefaultLeavesFlags() {
        completeSetup()
        storeRegion("eu")
        query("status/")
        idleFor(25)
        assertNull(global("serviceRegionMigrationComplete"))
    }

    @Test
    fun idFeatureTracking_regionChangedByHandLeavesFlags() {
        completeSetup()
        // The value 0 is what an update to a region not matching the country writes, and it leaves
        // the migration flag unset.
        Settings.Global.putInt(resolver, "enableLocationBasedServiceRegion", 0)
        query("status/")
        idleFor(25)
        assertNull(global("serviceRegionMigrationComplete"))
    }

    companion object {
        private const val AUTHORITY = "com.norletor.smartregion.data.RegionProvider"
    }
}
