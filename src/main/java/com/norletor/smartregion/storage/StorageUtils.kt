/*
 * Manages a region mapping JSON file: it picks which subdomain's mapping to use, builds that
 * mapping's remote URL, bundled asset path and local file, downloads it over HTTPS, and stores it
 * only when its SHA-512 hash has changed. cacheSubdomain saves the chosen subdomain and its path
 * prefix in the "region_prefs" shared preferences, and every path, URL and checksum key is built
 * from them. Until cacheSubdomain runs, the defaults are an empty path and "prod". Checksums are
 * stored per subdomain, and when none is stored yet, the hash of the bundled short asset serves as
 * the baseline.
 */
package com.norletor.smartregion.storage

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.norletor.commonframework.provider.AdvancedSettings
import com.norletor.smartregionapi.IRegionRequestListener.RegionResponse
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.net.ssl.HttpsURLConnection

object StorageUtils {

    private const val TAG = "RegionProvider:StorageUtils"

    private const val BASE_URL = "https://downloads.vendor.example/gateway/"
    private const val MAPPING_FILE_NAME = "regions.json"

    private const val MAPPING_DIR_FULL = "full-config-files"
    private const val MAPPING_DIR_SHORT = "config-files"

    private const val SUBDOMAIN_KEY = "subdomain"
    private const val SUBDOMAIN_PATH_KEY = "subdomain_path"

    private const val CONNECTION_METHOD = "GET"
    /**
     * Both timeouts are in milliseconds, so connecting may take up to 5 seconds and reading up to
     * 20 seconds.
     */
    private const val CONNECTION_TIMEOUT = 5000
    private const val READ_TIMEOUT = 20000

    /**
     * An empty string is passed as the default, and cacheSubdomain treats it like "prod".
     */
    fun querySubdomain(context: Context) {
        val systemSubdomain = AdvancedSettings.getWebserviceSubdomain(context, "")
        cacheSubdomain(context, systemSubdomain)
    }

    fun cacheSubdomain(context: Context, systemSubdomain: String) {
        var subdomain = "prod"
        var mappingPath = ""
        // An empty value or "prod" keeps the defaults. Any other value is used only if its bundled
        // mapping exists: for example, "qa" with full-config-files/qa/regions.json gives subdomain
        // "qa" and path "qa/", while otherwise the result falls back to "prod" and "".
        if (!TextUtils.isEmpty(systemSubdomain) && "prod" != systemSubdomain) {
            if (verifySubdomain(context, systemSubdomain)) {
                subdomain = systemSubdomain
                mappingPath = "${systemSubdomain}/"
            }
        }
        val preferences = context.getSharedPreferences("region_prefs", Context.MODE_PRIVATE)
        // commit() writes synchronously, so getters called right after this see the new values.
        preferences.edit()
            .putString(SUBDOMAIN_KEY, subdomain)
            .putString(SUBDOMAIN_PATH_KEY, mappingPath)
            .commit()
        Log.d(TAG, "System subdomain = \"$systemSubdomain\" " +
                "using subdomain = \"$subdomain\" subdomain mapping path = \"$mappingPath\"")
    }

    private fun getSubdomainPath(context: Context): String =
        context.getSharedPreferences("region_prefs", Context.MODE_PRIVATE)!!
            .getString(SUBDOMAIN_PATH_KEY, "")!!

    fun getSubdomain(context: Context): String =
        context.getSharedPreferences("region_prefs", Context.MODE_PRIVATE)!!
            .getString(SUBDOMAIN_KEY, "prod")!!

    /**
     * Returns true once cacheSubdomain has stored a value, whatever that value is.
     */
    fun hasSubdomain(context: Context): Boolean =
        context.getSharedPreferences("region_prefs", Context.MODE_PRIVATE)!!
            .contains(SUBDOMAIN_KEY)

    /**
     * Only the full-config-files tree is checked. A null listing or an IO error lands in the catch
     * block and yields false.
     */
    fun verifySubdomain(context: Context, subdomain: String): Boolean {
        var isValid = false
        try {
            val assetsList = context.assets.list(MAPPING_DIR_FULL)
            if (assetsList!!.contains(subdomain)) {
                val subList = context.assets.list(MAPPING_DIR_FULL + "/$subdomain")
                if (subList!!.contains(MAPPING_FILE_NAME)) {
                    isValid = true
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Invalid subdomain: $subdomain")
        }
        return isValid
    }

    fun getMappingURL(context: Context): String {
        // For example, path "qa/" gives the base URL followed by "qa/regions.json", and the
        // default path gives the base URL followed by "regions.json".
        return BASE_URL + getSubdomainPath(context) + MAPPING_FILE_NAME
    }

    /**
     * For example, isFullMapping = false with an empty path gives "config-files/regions.json".
     */
    fun getMappingAssetPath(context: Context, isFullMapping: Boolean = true): String {
        return (if (isFullMapping) MAPPING_DIR_FULL else MAPPING_DIR_SHORT) +
                "/" + getSubdomainPath(context) + MAPPING_FILE_NAME
    }

    fun getMappingFile(context: Context): File {
        // A failed mkdirs is only logged, and the File is still returned, so a later write to it
        // would throw.
        val path = File(context.filesDir, getSubdomainPath(context))
        if (!path.exists()) {
            if (!path.mkdirs()) {
                Log.e(TAG, "Path create failed: ${path.absolutePath}")
            }
        }
        return File(path, MAPPING_FILE_NAME)
    }

    @Throws(NoSuchAlgorithmException::class)
    private fun getHash(data: ByteArray): String {
        var hash = ""
        // Each digest byte becomes two lowercase hex digits, so the 64-byte SHA-512 digest yields
        // a 128-character string.
        MessageDigest.getInstance("SHA-512").digest(data).forEach {
            hash += String.format("%02x", it)
        }
        return hash
    }

    private fun fetchBytesFromURL(urlString: String): ByteArray? {
        var connection: HttpsURLConnection? = null
        try {
            connection = (URL(urlString).openConnection() as HttpsURLConnection).apply {
                // With redirects turned off, a 3xx reply shows up as a non-200 code below, and the
                // fetch returns null.
                instanceFollowRedirects = false
                useCaches = false
                allowUserInteraction = false
                requestMethod = CONNECTION_METHOD
                connectTimeout = CONNECTION_TIMEOUT
                readTimeout = READ_TIMEOUT
                connect()
            }
            connection.apply {
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    Log.e(TAG, "Response code is $responseCode")
                } else {
                    // The finally block still runs after this return, so the connection is
                    // disconnected after the body has been read.
                    return inputStream.use { inputIt -> inputIt.readBytes() }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        } finally {
            connection?.disconnect()
        }
        return null
    }

    fun fetchMappingFile(context: Context, url: String, outFile: File): RegionResponse {
        val data = fetchBytesFromURL(url)
        // A null result (a network error or a non-200 reply) and an empty body are both reported
        // as FAILED without touching the file.
        return if (data != null && data.isNotEmpty()) {
            saveDataToFileIfChanged(context, data, outFile)
        } else {
            Log.e(TAG, "Empty data was received")
            RegionResponse.FAILED
        }
    }

    /**
     * The key is per subdomain, for example "region_file_checksum_prod", so switching subdomains
     * compares against a separate stored hash.
     */
    private fun getChecksumKey(context: Context) = "region_file_checksum_" + getSubdomain(context)

    fun setChecksum(context: Context, value: String) {
        val preferences = context.getSharedPreferences("region_prefs", Context.MODE_PRIVATE)
        preferences.edit().putString(getChecksumKey(context), value).commit()
    }

    private fun saveDataToFileIfChanged(context: Context, data: ByteArray, outFile: File): RegionResponse {
        var regionResponse = RegionResponse.FAILED
        try {
            val preferences = context.getSharedPreferences("region_prefs", Context.MODE_PRIVATE)
            val cachedDataChecksum = getHash(data)
            val preferenceChecksumKey = getChecksumKey(context)
            var preferenceChecksumValue = preferences.getString(preferenceChecksumKey, "")!!
            var isSavedChecksum = false
            // Without a stored checksum, compare against the bundled asset
            if (preferenceChecksumValue.isEmpty()) {
                // If the short asset is missing or empty, this is "", which never equals a
                // 128-character hash, so the download is treated as changed.
                preferenceChecksumValue = getAssetHash(context, false)
                isSavedChecksum = true
            }
            if (preferenceChecksumValue == cachedDataChecksum) {
                if (isSavedChecksum) {
                    // Once the download matches the bundled asset, the asset hash is stored, so
                    // later calls compare against the stored preference value.
                    preferences.edit().putString(preferenceChecksumKey, preferenceChecksumValue).commit()
                }
                regionResponse = RegionResponse.SUCCESS_NO_CHANGES
                Log.d(TAG, "No changes on remote")
            } else {
                // Parsing throws on invalid JSON, so nothing gets written then
                JSONObject(data.toString(Charset.defaultCharset()))
                Log.d(TAG, "Received the valid JSON")
                // The file is written before the checksum is stored. SUCCESS_UPDATED is set only
                // when the preference commit returns true.
                BufferedOutputStream(FileOutputStream(outFile)).use {
                    it.write(data)
                    if (preferences.edit().putString(preferenceChecksumKey, cachedDataChecksum).commit()) {
                        Log.d(TAG, "Mapping was updated")
                        regionResponse = RegionResponse.SUCCESS_UPDATED
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
        return regionResponse
    }

    /**
     * A missing file returns null. loadJson closes the stream.
     */
    fun loadFileData(inFile: File): JSONObject? {
        try {
            if (inFile.exists()) {
                return  loadJson(inFile.inputStream())
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
        return null
    }

    fun loadAssetData(context: Context, assetFileName: String): JSONObject? {
        return try {
            loadJson(context.assets.open(assetFileName))
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
            null
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun loadJson(inputStream: InputStream): JSONObject {
        inputStream.use {
            val bytesData = it.readBytes()
            // Bytes are decoded with the platform default charset before parsing.
            return JSONObject(bytesData.toString(Charset.defaultCharset()))
        }
    }

    private fun getAssetHash(context: Context, isFullMapping: Boolean): String {
        try {
            context.assets.open(getMappingAssetPath(context, isFullMapping)).use {
                val fileData = it.readBytes()
                return if (fileData.isNotEmpty()) {
                    getHash(fileData)
                } else {
                    ""
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.toString())
        }
        return ""
    }

    /**
     * Only IOException is caught here. The result is true only after the whole asset has been
     * written to outFile.
     */
    fun unpackAssetToFile(context: Context, assetFileName: String, outFile: File): Boolean {
        var isUnpacked = false
        try {
            context.assets.open(assetFileName).use { inputStream ->
                BufferedOutputStream(FileOutputStream(outFile)).use { out ->
                    out.write(inputStream.readBytes())
                    isUnpacked = true
                }
            }
        } catch (ex: IOException) {
            Log.e(TAG, "Asset open failed: $assetFileName")
        }
        return isUnpacked
    }
}
