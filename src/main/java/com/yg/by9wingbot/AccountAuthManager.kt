/*
 * Signs a user in to the account API and keeps that session alive with heartbeats, storing the
 * session in a private SharedPreferences file. loginAsync and heartbeatAsync each run on a named
 * worker thread through runAsync, build a signed body in postAction, map the JSON answer with
 * toResult, and hand the Result back on the main thread. A heartbeat depends on a prior successful
 * login, because it sends the username, token and version that the login saved. A heartbeat
 * refused with a session-clearing code wipes the whole preferences file.
 */
package com.yg.by9wingbot

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import kotlin.concurrent.thread
import org.json.JSONObject

object AccountAuthManager {

    /**
     * clearSession empties this whole file, so all five keys below are removed together.
     */
    private const val PREFS = "account_v2"

    private const val PREF_USERNAME = "username"
    private const val PREF_SESSION_TOKEN = "session_token"
    private const val PREF_SESSION_VERSION = "session_version"
    private const val PREF_LICENSE_KEY = "license_key"
    private const val PREF_ACCESS_LEVEL = "access_level"

    // The codes on which LicenseManager clears the session too
    private val SESSION_CLEARING_CODES = setOf("SESSION_INVALID", "DEVICE_TRANSFERRED", "SESSION_REPLACED", "ACCOUNT_DISABLED")

    /**
     * One account answer, also passed to LicenseManager. toResult fills every field from the JSON,
     * using the same defaults declared here. runAsync builds one with code NETWORK_ERROR when the
     * call threw.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val licenseKey: String = "",
        val expiresAt: String = "",
        val serverTime: String = "",
        val remainingSeconds: Long = 0L,
        val vvipAccess: Boolean = false,
        val featurePolicyVersion: Int = 0,
        val allowFeatureAntiHide: Boolean = false
    )

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun savedString(context: Context, key: String): String = prefs(context).getString(key, "").orEmpty()

    fun hasSavedSession(context: Context): Boolean = getSavedSessionToken(context).isNotBlank()

    fun getSavedUsername(context: Context): String = savedString(context, PREF_USERNAME)

    fun getSavedLicenseKey(context: Context): String = savedString(context, PREF_LICENSE_KEY)

    fun getSavedAccessLevel(context: Context): String = savedString(context, PREF_ACCESS_LEVEL)

    fun getSavedSessionToken(context: Context): String = savedString(context, PREF_SESSION_TOKEN)

    fun getSavedSessionVersion(context: Context): Int = prefs(context).getInt(PREF_SESSION_VERSION, 0)

    fun getBoundDeviceHash(context: Context): String = LicenseManager.makeDeviceHash(context)

    fun clearSession(context: Context) {
        prefs(context).edit { clear() }
    }

    /**
     * Takes the application context so the worker thread holds no Activity. The callback gets the
     * login Result without waiting for any verify the login starts.
     */
    fun loginAsync(context: Context, username: String, password: String, callback: (Result) -> Unit) {
        val appContext = context.applicationContext
        runAsync("9WING-AccountLogin", callback) {
            val root = postAction(appContext, "login", username) { put("password", password) }
            val result = toResult(root)
            if (result.ok) {
                // The session is saved before acceptAccountLoginSnapshot runs, because that call
                // answers ACCOUNT_REQUIRED when no account is saved. A failed login writes nothing
                // and leaves any earlier session as it was.
                prefs(appContext).edit {
                    putString(PREF_USERNAME, username)
                    putString(PREF_SESSION_TOKEN, root.optString("session_token", ""))
                    putInt(PREF_SESSION_VERSION, root.optInt("session_version", 0))
                    putString(PREF_LICENSE_KEY, result.licenseKey)
                    putString(PREF_ACCESS_LEVEL, root.optString("access_level", ""))
                }
                // A sign-in without licence data has its key verified with the API again
                if (LicenseManager.acceptAccountLoginSnapshot(appContext, result).code == "LOGIN_LICENSE_DATA_MISSING") {
                    // An account with no bound key gives EMPTY_KEY from the snapshot instead, so
                    // no verify is sent for it.
                    LicenseManager.verifyAsync(appContext, result.licenseKey) {}
                }
            }
            result
        }
    }

    fun heartbeatAsync(context: Context, callback: (Result) -> Unit) {
        val appContext = context.applicationContext
        runAsync("9WING-AccountHeartbeat", callback) {
            // These values are read on the worker thread at send time. After clearSession they go
            // out as empty strings and 0.
            val root = postAction(appContext, "heartbeat", getSavedUsername(appContext)) {
                put("session_token", getSavedSessionToken(appContext))
                put("session_version", getSavedSessionVersion(appContext))
            }
            val result = toResult(root)
            // A connection failure throws inside postAction and ends in runAsync's catch before
            // this check, so an unreachable server never signs the user out. Codes outside the set
            // also keep the session.
            if (!result.ok && result.code in SESSION_CLEARING_CODES) {
                clearSession(appContext)
            }
            result
        }
    }

    /**
     * Any exception from work becomes a NETWORK_ERROR Result whose message ends with the exception
     * message, or its class name when that is null. Either way, exactly one callback is posted to
     * the main looper.
     */
    private fun runAsync(name: String, callback: (Result) -> Unit, work: () -> Result) {
        thread(name = name) {
            val result = try {
                work()
            } catch (e: Exception) {
                Result(
                    ok = false,
                    code = "NETWORK_ERROR",
                    message = "เชื่อมต่อระบบบัญชีไม่สำเร็จ: ${e.message ?: e.javaClass.simpleName}"
                )
            }

            Handler(Looper.getMainLooper()).post {
                callback(result)
            }
        }
    }

    /**
     * The nonce is read once and used in both the body and the signature, so the two always agree.
     * The signature joins the action, the lowercased username, the device hash, the nonce and a
     * fixed suffix with "|", and passes the result to LicenseManager.sha256Hex. The body keeps the
     * username as typed. fill runs before nonce and client_sig are put, so it cannot replace them.
     */
    private fun postAction(context: Context, action: String, username: String, fill: JSONObject.() -> Unit): JSONObject {
        val deviceHash = getBoundDeviceHash(context)
        val nonce = System.currentTimeMillis()
        val body = JSONObject().apply {
            put("action", action)
            put("username", username)
            put("device_hash", deviceHash)
            fill()
            put("nonce", nonce)
            put(
                "client_sig",
                LicenseManager.sha256Hex(
                    "$action|${username.lowercase()}|$deviceHash|$nonce|ACCOUNT_SECRET_PLACEHOLDER"
                )
            )
        }
        return LicenseManager.parseJsonObject(LicenseManager.postJson(body.toString()))
    }

    /**
     * A body of {"ok":false} with no code gives ERROR, and {"ok":true} gives OK. A missing or
     * non-object policy leaves featurePolicyVersion at 0 and allowFeatureAntiHide false.
     */
    private fun toResult(root: JSONObject): Result {
        val ok = root.optBoolean("ok", false)
        val policy = root.optJSONObject("policy")
        return Result(
            ok = ok,
            code = root.optString("code", if (ok) "OK" else "ERROR"),
            message = root.optString("message", ""),
            licenseKey = root.optString("license_key", ""),
            expiresAt = root.optString("expires_at", ""),
            serverTime = root.optString("server_time", ""),
            remainingSeconds = root.optLong("remaining_seconds", 0L),
            vvipAccess = root.optBoolean("vvip_access", false),
            featurePolicyVersion = policy?.optInt("featurePolicyVersion", 0) ?: 0,
            allowFeatureAntiHide = policy?.optBoolean("allowFeatureAntiHide", false) ?: false
        )
    }
}
