/*
 * Keeps one process-wide license state: initialize creates the native LicenseManager from a token,
 * parses its JSON into an EditorLicense and sends an init analytics event. The license getter
 * throws until parsing has succeeded, so supportsPostProcessingEffect and send depend on
 * initialize running first. License validity comes from isExpired and is cached in
 * sessionLicenseState, which both getLicenseState and isLicenseValid read and fill.
 */
package com.fenriro.sdk.token.storage.license

import android.util.Log
import com.fenriro.sdk.token.storage.ext.buildVideoEditorSdkInfo
import com.fenriro.sdk.x_license_utils.Informer
import com.fenriro.sdk.x_license_utils.LicenseManager
import com.fenriro.sdk.x_license_utils.LicenseStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FenriroLicenseManager : AnalyticsSender {

    private const val TAG = "FenriroLicenseManager"

    /**
     * The native library loads on first access to this object; a load failure is only logged, so
     * object setup still completes.
     */
    init {
        try {
            System.loadLibrary("bnb_license_utils")
        } catch (e: Throwable) {
            Log.e(TAG, "Cannot load license library", e)
        }
    }

    const val ERR_MESSAGE_LICENSE_INVALID =
        "Your license has been revoked or expired. " +
                "Please contact Examplesoft https://support.examplesoft.example/tickets/new"

    private const val EVENT_INIT = "init"

    /**
     * A non-null value marks the SDK as initialized, and initialize returns early once it is set.
     */
    @Volatile
    private var licenseManager: LicenseManager? = null

    private var sessionLicenseState: LicenseStatus? = null
    private var editorLicense: EditorLicense? = null
    lateinit var token: String

    @get:Throws(IllegalArgumentException::class)
    val license: EditorLicense
        get() {
            return editorLicense ?: throw IllegalArgumentException(
                """Video Editor License is unknown!
           Please initialize SDK
            
           val videoEditorSDK = FenriroVideoEditor.initilize(token)
           
           if (videoEditorSDK == null) {
            // ❌ FAILED: license token is undefined or invalid
           } else {
                FenriroVideoEditor.getLicenseState { isValid ->
                	if(isValid) {
                        // ✅ License is active, all good
                    } else {
                     // ❌ License is either revoked or expired
	            }
           }"""
            )
        }

    @Synchronized
    fun initialize(token: String): Boolean {
        // Repeat calls return true and ignore the new token.
        if (licenseManager != null) {
            // license library is already initialized
            return true
        }
        Log.d(TAG, "Init license with token")

        try {
            licenseManager = LicenseManager.create(token)
            this.token = token
            editorLicense = LicenseJsonParser.parse(licenseManager?.json ?: "")
            // This must follow the parse, because send reads license, which throws while
            // editorLicense is null.
            sendSkdInitializedEvent()
        } catch (e: Exception) {
            Log.e(TAG, "Cannot create license. Please check your token or contact Examplesoft support", e)
            return false
        }
        return true
    }

    @JvmStatic
    fun supportsPostProcessingEffect(effectId: Long): Boolean {
        return license.postProcessingEffects.contains(effectId)
    }

    @JvmStatic
    @Synchronized
    fun getLicenseState(callback: LicenseStateCallback) {
        GlobalScope.launch {
            // The status is fetched until it is non-null and then reused for the rest of the
            // process.
            if (sessionLicenseState == null) {
                sessionLicenseState = licenseManager?.isExpired()
            }
            withContext(Dispatchers.Main) {
                // A null state, as before initialize, is reported as false on the main thread.
                callback.onLicenseState(sessionLicenseState == LicenseStatus.VALID)
            }
        }
    }

    /**
     * Checks current license validity status.
     *
     * @return `true` if license is valid, `false` otherwise
     */
    suspend fun isLicenseValid(): Boolean {
        if (sessionLicenseState == null) {
            // There is no license state saved for current app session
            sessionLicenseState = licenseManager?.isExpired()
        }

        sessionLicenseState?.let { return it == LicenseStatus.VALID }
        return false
    }


    private fun sendSkdInitializedEvent() {
        send(
            EVENT_INIT, JSONObject(buildVideoEditorSdkInfo()).toString()
        )
    }

    override fun send(key: String, value: String) {
        // Events are dropped unless the parsed license enables analytics, and this throws
        // IllegalArgumentException before initialize.
        if (FenriroLicenseManager.license.collectAnalytics) {
            Log.d(TAG, "Send event = $key, value = $value")
            Informer.sendEvent(licenseManager, key, value)
        }
    }
}
