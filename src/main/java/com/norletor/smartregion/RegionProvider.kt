/*
 * Serves a device's service region, its region list, country-to-region lookups, URLs, subdomain
 * and setup status through a content provider, and runs region switches and mapping downloads.
 * Calls made under any user other than the system user are forwarded to the system user's
 * instance, so only that instance reads or writes the region data. Startup waits for the user to
 * be unlocked before it starts crash and analytics reporting, shows a pending region notification
 * and checks the account migration tracking. Asynchronous work runs in coroutines scoped to this
 * provider. Callers that pass a Messenger get their switch or fetch result back as a Message.
 */
package com.norletor.smartregion

import android.content.ContentProvider
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.provider.Settings
import android.text.TextUtils
import android.util.Log

import androidx.core.os.UserManagerCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.norletor.commonframework.SMARTPersistenceStorage
import com.norletor.commonframework.provider.AdvancedSettings
import com.norletor.kappiq.analytics.MixPanelFormatter
import com.norletor.kappiq.analytics.MixPanelWrapper
import com.norletor.kappiq.shareusagedata.BoardConfiguration
import com.norletor.smartregion.data.RegionMapping
import com.norletor.smartregion.storage.StorageUtils
import com.norletor.smartregion.utils.IdUtils
import com.norletor.smartregion.utils.Notifications
import com.norletor.smartregion.utils.SetupCompleteTracker
import com.norletor.smartregion.utils.SetupCompleteTracker.SetupCompleteListener
import com.norletor.smartregion.utils.SystemUtils
import com.norletor.smartregion.utils.UserUnlockedReceiver
import com.norletor.smartregionapi.IRegionRequestListener.RegionResponse
import com.norletor.smartregionapi.IRegionSwitchListener.RegionSwitchResult

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Acts as its own coroutine scope and as the listener that SetupCompleteTracker calls once device
 * setup finishes.
 */
class RegionProvider : ContentProvider(), SetupCompleteListener, CoroutineScope {
    /**
     * The getter is read on every launch, so all coroutines share the one supervisorJob; with a
     * SupervisorJob a failing child does not cancel its siblings, and exceptionHandler logs the
     * failure.
     */
    override val coroutineContext: CoroutineContext
        get() = supervisorJob + Dispatchers.Default + exceptionHandler

    /**
     * Null means setup counts as complete; it is created only when setup is still pending at
     * creation, and onSetupComplete clears it.
     */
    private var setupCompleteTracker: SetupCompleteTracker? = null
    /**
     * Initialized only for the system user; every path that reads it is either reached only by
     * that user or first forwards other users' requests, so it is never read uninitialized.
     */
    private lateinit var regionMapping: RegionMapping

    override fun onCreate(): Boolean {
        if (isSystemUser()) {
            if (!SetupCompleteTracker.readSetupCompleteValue(context!!)) {
                setupCompleteTracker = SetupCompleteTracker(context!!, this)
            }
            regionMapping = RegionMapping(context!!)

            val subdomain = StorageUtils.getSubdomain(context!!)
            Log.d(TAG, "Region service init: subdomain = \"" + subdomain + "\", region = \"" + regionMapping.currentRegionCode + "\"")
        }

        // Initialization runs on the main dispatcher after onCreate has returned, so provider
        // startup never waits on reporting or unlock handling.
        launch(Dispatchers.Main) {
            initAll()
        }
        return true
    }

    private fun initAll() {
        if (UserManagerCompat.isUserUnlocked(context!!)) {
            Log.i(TAG, "Device unlocked: initializing reporting")
            initUnlocked()
        } else {
            Log.i(TAG, "Device in Direct Boot Mode: postponing initialization")
            // In direct boot the reporting setup is deferred to the receiver callback, so
            // initUnlocked runs once, either now or after the unlock.
            UserUnlockedReceiver.ensureReceiverRegistered(context!!) {
                Log.i(TAG, "Late Device unlocked: initializing reporting")
                initUnlocked()
            }
        }
    }

    private fun initUnlocked() {
        // Covers a system user whose setup is complete but that has no stored subdomain; the
        // subdomain is fetched first because reloading the mapping and region may depend on it.
        if (isSystemUser() && isSetupCompleted() &&
            !StorageUtils.hasSubdomain(context!!)
        ) {
            Log.w(TAG, "Subdomain fix for old versions and data reload")
            StorageUtils.querySubdomain(context!!)
            regionMapping.reloadMapping(context!!)
            regionMapping.reloadRegion(context!!)
        }

        // Reporting is set up first because the later steps record analytics events.
        initReporting()
        initIDFeatureTracking()
        tryToSendRegionNotification()
    }

    private fun initReporting() {
        try {
            Log.d(TAG, "Initializing default FirebaseApp")
            FirebaseApp.initializeApp(context!!)

            // The second argument is the default when the setting is unset, so sharing counts as
            // enabled unless it was turned off; secondary users always get collection disabled.
            if (isSystemUser() && AdvancedSettings.isShareDataUsageEnabled(context, true)) {
                Log.d(TAG, "Enabling Crashlytics")
                FirebaseCrashlytics.getInstance()
                    .setCrashlyticsCollectionEnabled(true)

                FirebaseCrashlytics.getInstance().apply {
                    setUserId(BoardConfiguration.getHashedBuildNumber(context))
                    setCustomKey("boardConfiguration",
                                 MixPanelFormatter.formatModuleType(SMARTPersistenceStorage.getModuleType(context)))
                    setCustomKey("buildType", Build.TYPE + "Build")
                    setCustomKey("deviceType", Build.BOARD)
                }
                Log.d(TAG, "Crashlytics was initialized for SmartRegion")
            } else {
                Log.d(TAG, "Crashlytics was not initialized for SmartRegion - Disabling Crashlytics")
                FirebaseCrashlytics.getInstance()
                    .setCrashlyticsCollectionEnabled(false)
            }
            MixPanelWrapper.initializeCommonData(context)
        } catch(e: Exception) {
            // Any failure here is only logged, so initUnlocked still goes on to feature tracking
            // and the notification.
            Log.d(TAG, "initCrashReporting failed", e)
        }
    }

    /**
     * Compares the hash code of this process's user handle with SYSTEM_USER_ID.
     */
    private fun isSystemUser(): Boolean {
        return Process.myUserHandle().hashCode() == SYSTEM_USER_ID
    }

    /* Redirects a call, update or query to the system user by putting its user id into the authority */
    private fun updateUriForSystemUser(uri: Uri): Uri {
        var systemUri = uri
        if (TextUtils.isEmpty(uri.userInfo)) {
            systemUri = uri.buildUpon()
                    .encodedAuthority(SYSTEM_USER_ID.toString() + "@" + uri.encodedAuthority)
                    .build()
        }
        return systemUri
    }

    /**
     * Answers each query with a one-off MatrixCursor built from regionMapping or storage; a null
     * return means not ready, no data, or an unsupported URI.
     */
    override fun query(uri: Uri, projection: Array<String?>?, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): Cursor? {
        if (!isSystemUser()) {
            return context!!.contentResolver.query(updateUriForSystemUser(uri), projection, selection, selectionArgs, sortOrder)
        }

        var cursor: Cursor? = null
        when (uriMatcher.match(uri)) {
            REGION_CODE -> {
                // Returns null rather than an empty cursor before setup, so callers cannot read a
                // provisional region.
                if (!isSetupCompleted()) {
                    Log.w(TAG, "Get REGION CODE before setup completed (package = " + callingPackage + ")")
                    return null
                }

                val regionCursor = MatrixCursor(arrayOf("REGION_CODE"))
                regionCursor.addRow(arrayOf(regionMapping.currentRegionCode))
                cursor = regionCursor
            }

            REGIONS_CODE -> {
                val regionsCursor = MatrixCursor(arrayOf("REGION_CODE", "REGION_NAME"))
                val mapping: Map<String, String> = regionMapping.getRegions(context!!)
                for ((key, value) in mapping) {
                    regionsCursor.addRow(arrayOf(key, value))
                }
                cursor = regionsCursor
            }

            // For country_region/DE the last segment "DE" goes to getRegion, and the cursor holds
            // a single row with the mapped region code.
            COUNTRY_MAPPING_CODE -> {
                val countryCode = uri.lastPathSegment

                val regionCursor = MatrixCursor(arrayOf("REGION_CODE"))
                regionCursor.addRow(arrayOf(regionMapping.getRegion(countryCode!!)))
                cursor = regionCursor
            }

            URL_CODE -> {
                val urlName = uri.lastPathSegment

                // Checked after the key is read only so the warning can name it.
                if (!isSetupCompleted()) {
                    Log.w(TAG, "Get URL before setup completed (key = " + urlName + ", package = " + callingPackage + ")")
                    return null
                }

                val urlCursor = MatrixCursor(arrayOf("URL"))
                val url = regionMapping.getUrl(urlName!!)
                // An unknown or empty URL yields null instead of a cursor holding an empty row.
                if (TextUtils.isEmpty(url)) {
                    Log.e(TAG, "No URL found for " + urlName)
                    return null
                }
                urlCursor.addRow(arrayOf<Any?>(url))
                cursor = urlCursor
            }

            SUBDOMAIN_CODE -> {
                val subdomainCursor = MatrixCursor(arrayOf("SUBDOMAIN_CODE"))
                subdomainCursor.addRow(arrayOf<Any?>(StorageUtils.getSubdomain(context!!)))
                cursor = subdomainCursor
            }

            // Observers of the status URI are notified from onSetupComplete when this changes from
            // "setup" to "ready".
            STATUS_CODE -> {
                val setupCursor = MatrixCursor(arrayOf("STATUS"))
                setupCursor.addRow(arrayOf<Any?>(if (isSetupCompleted()) "ready" else "setup"))
                cursor = setupCursor
            }

            else -> Log.e(TAG, "Uri not supported " + uri)
        }
        return cursor
    }

    /**
     * Insert and delete are not supported: insert always returns null and delete always reports 0
     * rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String?>?): Int {
        return 0
    }

    /**
     * Only region/<code> is handled, and only before setup completes; the return value is 1 when
     * the region was set, otherwise 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String?>?): Int {
        if (!isSystemUser()) {
            return context!!.contentResolver.update(updateUriForSystemUser(uri), values, selection, selectionArgs)
        }

        var result = 0
        when (uriMatcher.match(uri)) {
            REGION_CHANGE_CODE -> {
                if (isSetupCompleted()) {
                    Log.w(TAG, "Region setup is not allowed after setup complete. Please use region switch async API")
                    return 0
                }

                val regionCode = uri.lastPathSegment

                Log.d(TAG, "Update: Set region to $regionCode")
                // For region/eu the change counts only if "eu" is in the mapping and storing it
                // succeeds; the flag is then updated from the suggested region.
                if (regionMapping.hasRegion(regionCode!!)
                    && RegionMapping.setCurrentRegion(context!!, regionCode)) {
                    result = 1
                }

                if (result == 1) {
                    setupExplicitUserActionFlag(regionCode)
                }
            }

            else -> Log.e(TAG, "Uri not supported " + uri)
        }
        return result
    }

    override fun getType(uri: Uri): String? = null

    /**
     * Dispatches the named method and returns its result in a Bundle; an unknown method returns an
     * empty Bundle.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // The permission is checked before forwarding, so a caller without it is rejected in its
        // own user's process.
        context!!.enforceCallingOrSelfPermission(ACCESS_SMART_SYSTEM_PERMISSION, null)

        if (!isSystemUser()) {
            return context!!.contentResolver.call(updateUriForSystemUser(Uri.parse("content://com.norletor.smartregion.data.RegionProvider")), method, arg, extras)!!
        }

        val result = Bundle()
        when (method) {
            "METHOD_RELOAD_REGION" -> {
                Log.d(TAG, "Call: Region and URLs reload")
                result.putBoolean("CALL_RESULT", regionMapping.reloadRegion(context!!))
            }

            "METHOD_RELOAD_MAPPING" -> {
                Log.d(TAG, "Call: Mapping reload")
                result.putBoolean("CALL_RESULT", regionMapping.reloadMapping(context!!))
            }

            "METHOD_SWITCH_REGION" -> {
                Log.d(TAG, "Call: switch region")
                // With a Messenger in extras the returned name is usually UNKNOWN and the real
                // result arrives later as a Message.
                val regionSwitchResult = switchRegionAsync(extras)
                result.putString("REGION_SWITCH_RESULT", regionSwitchResult.name)
            }

            "METHOD_FETCH_MAPPING" -> {
                Log.d(TAG, "Call: Fetch mapping")
                val fetchMappingResult = fetchMappingAsync(extras)
                result.putString("REQUEST_RESULT", fetchMappingResult.name)
            }

            else -> Log.d(TAG, "Call: unknown method = " + method)
        }
        return result
    }

    /**
     * Installed in coroutineContext so an uncaught coroutine failure is logged instead of being
     * rethrown.
     */
    private val exceptionHandler = CoroutineExceptionHandler { _, exception ->
        Log.e(TAG, "Coroutine failed", exception)
    }
    /**
     * True whenever no tracker exists, which includes secondary users and devices that were
     * already set up when the provider started.
     */
    private fun isSetupCompleted(): Boolean {
        if (setupCompleteTracker != null) {
            return setupCompleteTracker!!.isSetupCompleted()
        }
        return true
    }

    /**
     * Called by the tracker once setup finishes; the tracker is dropped first so isSetupCompleted
     * returns true for the queries that the notification triggers.
     */
    override fun onSetupComplete() {
        setupCompleteTracker = null

        val statusUri = Uri.withAppendedPath(Uri.parse("content://com.norletor.smartregion.data.RegionProvider"), "status/")
        context!!.contentResolver.notifyChange(statusUri, null)

        // Records the region chosen during setup, together with the device country, as an
        // analytics event.
        MixPanelWrapper.track(context, R.string.action_region_init, getRegionProperties(regionMapping.currentRegionCode))

        // Re-run here because it returned early at startup while setup was still pending.
        initIDFeatureTracking()
    }

    /**
     * Builds the event properties keyed by the report field names from resources; getCountry falls
     * back to "US".
     */
    private fun getRegionProperties(regionCode: String?): JSONObject {
        val properties = JSONObject()

        properties.put(context!!.getString(R.string.report_field_region), regionCode)
        properties.put(context!!.getString(R.string.report_field_country), getCountry())

        return properties
    }

    /**
     * With a RESULT_MESSENGER in extras the fetch runs on the IO dispatcher and UNKNOWN is
     * returned at once; without one the fetch runs on the calling thread and its result is
     * returned directly.
     */
    private fun fetchMappingAsync(extras: Bundle?): RegionResponse {
        val messenger : Messenger? = extras?.getParcelable("RESULT_MESSENGER")

        if (messenger != null) {
            Log.d(TAG, "Call: Fetch Mapping async")
            launch(Dispatchers.IO) {
                val response = fetchMappingAsyncInternal()
                sendMappingResponse(messenger, response)
            }

            return RegionResponse.UNKNOWN
        } else {
            Log.d(TAG, "Call: Fetch Mapping sync")

            // The synchronous path neither takes fetchMappingMutex nor queries the subdomain
            // first.
            val mappingURL = StorageUtils.getMappingURL(context!!)
            return StorageUtils.fetchMappingFile(context!!, mappingURL, StorageUtils.getMappingFile(context!!))
        }
    }

    /**
     * Makes sure only one asynchronous mapping fetch, from a fetch call or a region switch, runs
     * at a time.
     */
    private val fetchMappingMutex = Mutex()
    /**
     * Refreshes the subdomain and then downloads the mapping file from the resulting mapping URL
     * while holding the mutex.
     */
    private suspend fun fetchMappingAsyncInternal(): RegionResponse {
        fetchMappingMutex.lock()

        try {
            StorageUtils.querySubdomain(context!!)

            val mappingURL = StorageUtils.getMappingURL(context!!)
            return StorageUtils.fetchMappingFile(context!!, mappingURL,
                                                 StorageUtils.getMappingFile(context!!))
        } finally {
            // Unlocking in finally keeps a failed download from leaving the mutex locked for every
            // later fetch.
            fetchMappingMutex.unlock()
        }
    }

    /**
     * Returns the response it was given so a caller can report and return it in one expression.
     */
    private fun sendMappingResponse(messenger: Messenger, response: RegionResponse): RegionResponse {
        sendMessengerResponse(messenger, "METHOD_FETCH_MAPPING", "REQUEST_RESULT", response.name)
        return response
    }

    /**
     * Reads the target region, the explicit-action flag and an optional Messenger from extras; a
     * missing region becomes an empty string and a missing flag becomes false.
     */
    private fun switchRegionAsync(extras: Bundle?): RegionSwitchResult {
        val messenger : Messenger? = extras?.getParcelable("RESULT_MESSENGER")
        val newRegionCode = extras?.getString("REGION_PARAMETER") ?: ""
        val isExplicitUserAction =
            extras?.getBoolean("REGION_EXPLICIT_USER_ACTION_PARAMETER") ?: false

        if (messenger != null) {
            return switchRegionAsyncInternal(messenger, newRegionCode, isExplicitUserAction)
        } else {
            Log.d(TAG, "Call: Region Switch sync")

            // The synchronous switch only checks and stores the region: it skips the mapping
            // download, the already-set check, the notification flag and the reboot.
            if (regionMapping.hasRegion(newRegionCode)
                && RegionMapping.setCurrentRegion(context!!, newRegionCode)) {
                if (isExplicitUserAction) {
                    setupExplicitUserActionFlag(newRegionCode)
                }
                context!!.contentResolver.notifyChange(Uri.parse("content://com.norletor.smartregion.data.RegionProvider"), null)
                return RegionSwitchResult.SUCCESS
            }
            return RegionSwitchResult.FAILED_SET_REGION
        }
    }

    /**
     * Validation failures are both sent to the Messenger and returned; once validation passes, the
     * work continues on the IO dispatcher and UNKNOWN is returned.
     */
    private fun switchRegionAsyncInternal(messenger: Messenger, newRegion: String, explicitUserAction: Boolean): RegionSwitchResult {
        Log.d(TAG, "Call: Region Switch async to $newRegion")

        // An empty region code is rejected before the mapping is asked about it.
        if (TextUtils.isEmpty(newRegion) || !regionMapping.hasRegion(newRegion)) {
            return reportRegionSwitchError(messenger, RegionSwitchResult.FAILED_NO_SUCH_REGION,
                                           "Can not find region $newRegion")
        }

        if (regionMapping.currentRegionCode == newRegion) {
            return reportRegionSwitchError(messenger, RegionSwitchResult.FAILED_REGION_ALREADY_SET,
                                           "Region already set to $newRegion")
        }

        // Fetches the region mapping, then removes the board account requests before the switch
        // goes on.
        launch(Dispatchers.IO) {
            // Waits for any other mapping fetch to finish, then downloads a fresh mapping before
            // the region changes.
            val mappingResponse = fetchMappingAsyncInternal()
            Log.d(TAG, "Fetch Mapping result = $mappingResponse")
            // The switch starts inside this callback, so it waits until the removal requests have
            // answered.
            IdUtils.doIdRemoveBoardAccountRequests(context!!) { removeMappingResponse, _ ->

                if (removeMappingResponse == null) {
                    Log.d("IdUtils", "removeMappingRequests() failed")
                    Log.d("IdUtils", "fetchMappings() finished")
                }
                else {
                    Log.d("IdUtils", "fetchMappings result = $removeMappingResponse")
                }
                // Runs whether or not removal failed, so a null response never blocks the switch; the
                // mapping fetched earlier is passed on.
                doSwitchRegionAsyncInternal(newRegion, mappingResponse, explicitUserAction, messenger)
            }
        }

        // Tells the caller that the outcome will arrive through the Messenger.
        return RegionSwitchResult.UNKNOWN
    }

    /**
     * Completes an asynchronous switch; every branch notifies observers of the provider URI and
     * sends exactly one result to the Messenger.
     */
    private fun doSwitchRegionAsyncInternal(newRegion: String, fetchMappingResult: RegionResponse, explicitUserAction: Boolean, messenger: Messenger) {
        val providerUri = Uri.parse("content://com.norletor.smartregion.data.RegionProvider")

        // Only FAILED stops the switch; any other fetch response lets the region be set.
        if (fetchMappingResult == RegionResponse.FAILED) {
            context!!.contentResolver.notifyChange(providerUri, null)

            reportRegionSwitchError(messenger, RegionSwitchResult.FAILED_FETCH_MAPPING, fetchMappingResult.name)
            return
        }

        if (RegionMapping.setCurrentRegion(context!!, newRegion)) {
            if (explicitUserAction) {
                setupExplicitUserActionFlag(newRegion)
            }
            context!!.contentResolver.notifyChange(providerUri, null)

            sendRegionSwitchResult(messenger, RegionSwitchResult.SUCCESS)
            // The flag set here is read by tryToSendRegionNotification at a later startup, which
            // shows the new region's name.
            Notifications.setRegionNotificationFlag(context!!)
            // No reboot is scheduled while a system update is in progress; otherwise the reboot is
            // launched with REBOOT_DELAY after the result has already been sent.
            if (!SystemUtils.isUpdateInProgress(context!!)) {
                launch { SystemUtils.scheduleReboot(context!!, REBOOT_DELAY) }
            }
        } else {
            context!!.contentResolver.notifyChange(providerUri, null)

            reportRegionSwitchError(messenger,
                                    RegionSwitchResult.FAILED_SET_REGION, "Failed to set $newRegion")
        }
    }

    /**
     * Logs the failure and forwards it to the Messenger, returning the same result so callers can
     * return it directly.
     */
    private fun reportRegionSwitchError(messenger: Messenger,
                                        result: RegionSwitchResult, errorMessage: String): RegionSwitchResult {
        val error: String
        // With errorMessage "Failed to set eu" the log reads "Call: Region Switch async:
        // FAILED_SET_REGION, error: Failed to set eu"; an empty message leaves off the error part.
        if (TextUtils.isEmpty(errorMessage)) {
            error = ""
        } else {
            error = ", error: $errorMessage"
        }
        Log.e(TAG, "Call: Region Switch async: " + result.name + error)

        return sendRegionSwitchResult(messenger, result)
    }

    private fun sendRegionSwitchResult(messenger: Messenger, result: RegionSwitchResult): RegionSwitchResult {
        sendMessengerResponse(messenger, "METHOD_SWITCH_REGION", "REGION_SWITCH_RESULT", result.name)
        return result
    }

    /**
     * Sends one Message with what 0 whose data holds METHOD and the given key, so one client
     * handler can tell fetch replies from switch replies.
     */
    private fun sendMessengerResponse(messenger: Messenger, methodName: String,
                                      responseExtraName: String, responseValue: String) {
        // A client that died before the reply is only logged, because no one is left to receive
        // the result.
        try {
            val message = Message.obtain()
            message.what = 0
            message.data.putString("METHOD", methodName)
            message.data.putString(responseExtraName, responseValue)
            messenger.send(message)
        } catch (e: DeadObjectException) {
            Log.w(TAG, "Unable send messenger response. Request client already dead")
        }
    }

    /**
     * Falls back to DEFAULT_COUNTRY when the stored country is null.
     */
    private fun getCountry(): String {
        return AdvancedSettings.getCountry(context, DEFAULT_COUNTRY) ?: DEFAULT_COUNTRY
    }

    /**
     * The region that the mapping assigns to the device country; for country "US" it is
     * getRegion("US").
     */
    private val suggestedRegion : String?
        get() = regionMapping.getRegion(getCountry())

    /**
     * Writes 1 or 0 to the global setting; a value of 0 makes locationBasedServiceRegionDisabled
     * return true, which stops ID feature tracking.
     */
    private fun setupExplicitUserActionFlag(newRegion: String) {
        // The flag is set only when the chosen region is the one suggested for the device country
        if (suggestedRegion == newRegion) {
            Settings.Global.putInt(context!!.contentResolver, "enableLocationBasedServiceRegion", 1)
            Log.d(TAG, "Set MRS flag")
        } else {
            Settings.Global.putInt(context!!.contentResolver, "enableLocationBasedServiceRegion", 0)
            Log.d(TAG, "Reset MRS flag")
        }
    }

    /**
     * Runs only for the system user and only when a previous switch left the notification flag
     * set.
     */
    private fun tryToSendRegionNotification() {
        if (!isSystemUser()) {
            return
        }

        if (Notifications.isRegionNotificationRequired(context!!)) {
            // The flag is cleared before the delayed display, so later startups do not queue the
            // notification again.
            Notifications.clearRegionNotificationFlag(context!!)

            // The region name is read only after the delay, so the notification shows the region
            // current at that moment.
            launch(Dispatchers.Main) {
                delay(NOTIFICATION_DELAY)
                val regionName = regionMapping.getCurrentRegionName(context!!)
                Notifications.showRegionNotification(context!!, regionName)
            }
        }
    }

    /**
     * Setting serviceRegionMigrationComplete to 1 makes later initIDFeatureTracking runs return at
     * their early checks.
     */
    private fun setupMigrationFlags() {
        Settings.Global.putInt(context!!.contentResolver, "com.norletor.enableAutoLogin", 0)
        Settings.Global.putInt(context!!.contentResolver, "serviceRegionMigrationComplete", 1)
    }

    /**
     * An unset value reads as 1, so tracking is skipped only after setupExplicitUserActionFlag has
     * written 0.
     */
    private fun locationBasedServiceRegionDisabled(): Boolean {
        return Settings.Global.getInt(context!!.contentResolver, "enableLocationBasedServiceRegion", 1) == 0
    }

    /**
     * Records the autologin feature once, only for a system user who has finished setup, has not
     * turned off location-based region, has not been migrated and is still on the "default"
     * region.
     */
    private fun initIDFeatureTracking() {
        if (!isSystemUser() || !isSetupCompleted()) {
            return
        }

        if (locationBasedServiceRegionDisabled()) {
            Log.w(TAG, "Region was manually changed. No ID feature tracking required")
            return
        }

        if (Settings.Global.getInt(context!!.contentResolver, "serviceRegionMigrationComplete", 0) == 1) {
            Log.w(TAG, "Region was already migrated. No ID feature tracking required")
            return
        }

        if (regionMapping.currentRegionCode != "default") {
            Log.w(TAG, "Region is not default. No ID feature tracking required")
            return
        }

        // Runs on the main dispatcher because it waits with delay and polls before recording
        // anything.
        launch(Dispatchers.Main) {
            // Returns true as soon as an account state read returns non-null, checking up to three
            // times one second apart; if none does, it returns false only when login is allowed
            // for the account found at the start.
            suspend fun autologinTriggered() : Boolean {
                val account = enumerateArgaliaAccount(context!!)

                // Visall may not be running right after autologin, so its account state is polled a few times
                var count = 0
                while (count < 3) {
                    arrogatiaAccountState(context!!)?.let {
                        return true
                    }

                    delay(1000L)
                    count += 1
                }

                if (isLoginAllowed(account?.name)) {
                    Log.w(TAG, "Login is allowed for ${account?.name}")
                    return false
                }
                return true
            }

            // After MIGRATION_FEATURE_TRACKING_DELAY the setup and migration checks are repeated,
            // because either may have changed while waiting.
            delay(MIGRATION_FEATURE_TRACKING_DELAY)

            if (!isSetupCompleted()) {
                Log.w(TAG, "Region is not ready yet. No ID feature tracking required")
                return@launch
            }

            if (Settings.Global.getInt(context!!.contentResolver, "serviceRegionMigrationComplete", 0) == 1) {
                Log.w(TAG, "Region was already migrated. No ID feature tracking required")
                return@launch
            }

            if (!autologinTriggered()) {
                Log.w(TAG, "Visall autologin was not triggered")
                return@launch
            }

            Log.i(TAG, "ID Feature Triggered. Add tracking")
            mixPanelTrackFeatureUsage(context!!, FeatureId.IDEUM_AUTOLOGIN)
            // Sets the migration flags last, so the feature is recorded only once.
            setupMigrationFlags()
        }
    }

    companion object {
        private const val TAG = "RegionProvider"
        private const val REBOOT_DELAY = 2000L
        private const val NOTIFICATION_DELAY = 10000L // Delay before showing region notification
        private const val MIGRATION_FEATURE_TRACKING_DELAY = 20000L // Delay before checking of ID feature tracking

        /**
         * Used both for the user check and as the user prefix written into forwarded authorities.
         */
        private const val SYSTEM_USER_ID = 0
        /**
         * The codes from 1 upward are match results for uriMatcher; NO_MATCH falls through to the
         * unsupported-URI branches.
         */
        private const val REGION_CODE = 1
        private const val REGION_CHANGE_CODE = 2
        private const val REGIONS_CODE = 3
        private const val COUNTRY_MAPPING_CODE = 4
        private const val URL_CODE = 5
        private const val SUBDOMAIN_CODE = 6
        private const val STATUS_CODE = 7

        private const val DEFAULT_COUNTRY = "US"

        @JvmField
        val ACCESS_SMART_SYSTEM_PERMISSION = "com.norletor.permission.ACCESS_SMART_SYSTEM"
    }

    /**
     * Parent job of every coroutine launched through coroutineContext.
     */
    private val supervisorJob = SupervisorJob()
    private val uriMatcher : UriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI("com.norletor.smartregion.data.RegionProvider", "region/" , REGION_CODE)
        addURI("com.norletor.smartregion.data.RegionProvider", "region/*", REGION_CHANGE_CODE)
        addURI("com.norletor.smartregion.data.RegionProvider", "regions" , REGIONS_CODE)
        addURI("com.norletor.smartregion.data.RegionProvider", "country_region/*", COUNTRY_MAPPING_CODE)
        addURI("com.norletor.smartregion.data.RegionProvider", "url/*", URL_CODE)
        addURI("com.norletor.smartregion.data.RegionProvider", "subdomain/" , SUBDOMAIN_CODE)
        addURI("com.norletor.smartregion.data.RegionProvider", "status/" , STATUS_CODE)
    }
}
