/*
 * Verifies a license key against the JSON endpoint in AuthServerConfig and checks the server's
 * SHA-256 check token. It saves the expiry, the server clock and the access flags in one private
 * preferences file, so the rest of the app can read them without network calls. verifyAsync and
 * refreshSavedKeyAsync run verifyBlocking on a background thread and post the Result to the main
 * looper. acceptAccountLoginSnapshot takes data already returned by an account login instead. Both
 * success paths write the same keys, which getRemainingSecondsNow later projects forward with the
 * elapsed-realtime clock.
 */
package com.yg.by9wingbot

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import androidx.core.content.edit
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlin.text.Charsets
import org.json.JSONObject

object LicenseManager {

    /**
     * All license state lives in this one preferences file, so clear removes all of it in a single
     * edit.
     */
    private const val PREFS = "license_v2"

    private const val PREF_KEY = "license_key"
    private const val PREF_EXPIRES_AT = "expires_at"
    /**
     * PREF_EXPIRES_MS and PREF_SERVER_TIME_MS hold epoch milliseconds parsed in Asia/Bangkok time.
     * PREF_SERVER_ELAPSED_MS holds the elapsedRealtime reading taken when they were saved.
     * getRemainingSecondsNow needs all three to be positive.
     */
    private const val PREF_EXPIRES_MS = "expires_at_ms"
    private const val PREF_SERVER_TIME_MS = "server_time_ms"
    private const val PREF_SERVER_ELAPSED_MS = "server_elapsed_ms"
    private const val PREF_LAST_OK_MS = "last_ok_elapsed_ms"
    private const val PREF_VVIP_ACCESS = "vvip_access"
    private const val PREF_FEATURE_POLICY_VERSION = "feature_policy_version"
    private const val PREF_ALLOW_FEATURE_NEARBY_PLAYER = "allow_feature_nearby_player"
    private const val PREF_ALLOW_FEATURE_ANTI_HIDE = "allow_feature_anti_hide_login_snapshot"

    private const val LICENSE_TOKEN_SECRET = "LICENSE_TOKEN_SECRET_PLACEHOLDER"
    /**
     * Sent to the server as the client's policy version. It is also the minimum policy version at
     * which allowFeatureNearbyPlayer from a verify response is honored.
     */
    private const val SUPPORTED_FEATURE_POLICY_VERSION = 1

    /**
     * Outcome of a verification or login check. code carries a status such as EXPIRED or
     * BAD_SERVER_TOKEN, and the optional fields keep their empty, zero or false defaults on
     * failure paths.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val message: String,
        val expiresAt: String = "",
        val remainingSeconds: Long = 0L,
        val vvipAccess: Boolean = false,
        val featurePolicyVersion: Int = 0,
        val allowFeatureNearbyPlayer: Boolean = false,
        val allowFeatureAntiHide: Boolean = false,
        val serverTime: String = ""
    )

    fun getSavedKey(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_KEY, "")
            .orEmpty()
    }

    fun getSavedExpiresAt(context: Context): String {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(PREF_EXPIRES_AT, "")
            .orEmpty()
    }

    fun hasVvipAccess(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(PREF_VVIP_ACCESS, false)
    }

    /**
     * Returns true on the local VVIP flag, or when the level saved by AccountAuthManager is
     * exactly MVIP or VVIP, compared case-sensitively.
     */
    fun hasMvipAccess(context: Context): Boolean {
        if (hasVvipAccess(context)) return true
        val access = AccountAuthManager.getSavedAccessLevel(context)
        return access == "MVIP" || access == "VVIP"
    }

    fun isNearbyPlayerFeatureAllowed(context: Context): Boolean {
        return true
    }

    fun isAntiHideFeatureAllowed(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(PREF_ALLOW_FEATURE_ANTI_HIDE, false)
    }

    fun getFeaturePolicyVersion(context: Context): Int {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(PREF_FEATURE_POLICY_VERSION, 0)
    }

    /**
     * VVIP is tested first because hasMvipAccess is also true for VVIP holders. Swapping the two
     * branches would label VVIP holders as MVIP.
     */
    fun getAccessLabel(context: Context): String {
        return when {
            hasVvipAccess(context) -> "VVIP"
            hasMvipAccess(context) -> "MVIP"
            else -> "VIP"
        }
    }

    /**
     * Resets only the VVIP flag; the key, expiry and policy values stay saved.
     */
    fun clearVvipAccess(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { putBoolean(PREF_VVIP_ACCESS, false) }
    }

    /**
     * Writes explicit zero and false values rather than removing the keys, which gives the same
     * result as the getters' defaults.
     */
    fun clearFeaturePolicy(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putInt(PREF_FEATURE_POLICY_VERSION, 0)
            putBoolean(PREF_ALLOW_FEATURE_NEARBY_PLAYER, false)
            putBoolean(PREF_ALLOW_FEATURE_ANTI_HIDE, false)
        }
    }

    /**
     * Example: the trimmed key ABCD12345XYZ (12 characters) becomes ABCD-••••-45XYZ. Keys of 5 to
     * 9 characters show only their last four characters. A blank key yields an empty string.
     */
    fun getMaskedSavedKey(context: Context): String {
        val key = getSavedKey(context).trim()
        if (key.isBlank()) return ""
        if (key.length <= 4) return "••••"
        if (key.length <= 9) return "••••-${key.takeLast(4)}"
        val start = key.take(4)
        val end = key.takeLast(5)
        return "$start-••••-$end"
    }

    fun getSavedStatus(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = prefs.getString(PREF_KEY, "").orEmpty()
        val expires = prefs.getString(PREF_EXPIRES_AT, "").orEmpty()
        val username = AccountAuthManager.getSavedUsername(context)

        // READY needs both the key and the saved expiry text. Without either one, the text depends
        // only on whether AccountAuthManager has a saved username.
        return if (key.isBlank() || expires.isBlank()) {
            if (username.isBlank()) {
                "account: not signed in"
            } else {
                "ACCOUNT: ${username.ifBlank { "-" }} | license not verified"
            }
        } else {
            "ACCOUNT: ${username.ifBlank { "-" }} | KEY: READY | expires $expires"
        }
    }

    /**
     * Starts a new named thread for every call and hands verifyBlocking the application context.
     * Any exception from the network or JSON parsing becomes a NETWORK_ERROR Result carrying the
     * exception message, or the class name if there is none. The callback always runs on the main
     * thread, so it may touch UI.
     */
    fun verifyAsync(context: Context, licenseKey: String, callback: (Result) -> Unit) {
        thread(name = "9WING-LicenseVerify") {
            val result = try {
                verifyBlocking(context.applicationContext, licenseKey.trim())
            } catch (e: Exception) {
                Result(
                    ok = false,
                    code = "NETWORK_ERROR",
                    message = "เชื่อมต่อระบบ KEY ไม่สำเร็จ: ${e.message ?: e.javaClass.simpleName}"
                )
            }

            Handler(Looper.getMainLooper()).post {
                callback(result)
            }
        }
    }

    /**
     * Accepts license data carried by a successful account login, so no verify request is needed.
     * It requires both an ok account result and a saved session. The key falls back to the license
     * key saved by AccountAuthManager when the login result has none.
     */
    fun acceptAccountLoginSnapshot(context: Context, accountResult: AccountAuthManager.Result): Result {
        if (!accountResult.ok || !AccountAuthManager.hasSavedSession(context)) {
            return Result(
                false,
                "ACCOUNT_REQUIRED",
                "กรุณาลงชื่อเข้าใช้บัญชีก่อน"
            )
        }

        val safeKey = accountResult.licenseKey
            .ifBlank { AccountAuthManager.getSavedLicenseKey(context) }
            .trim()
        if (safeKey.isBlank()) {
            return Result(false, "EMPTY_KEY", "บัญชียังไม่ได้ผูก KEY")
        }

        val expiresText = accountResult.expiresAt.trim()
        val serverTimeText = accountResult.serverTime.trim()
        // parseBangkokTime returns 0 for blank or unparseable text, so the check below rejects a
        // missing or malformed timestamp on either side.
        val expiresMs = parseBangkokTime(expiresText)
        val serverMs = parseBangkokTime(serverTimeText)

        if (expiresMs <= 0L || serverMs <= 0L) {
            return Result(
                false,
                "LOGIN_LICENSE_DATA_MISSING",
                "ข้อมูลสิทธิ์จากเซิร์ฟเวอร์ไม่ครบ กำลังต้องยืนยัน KEY กับ PHP API อีกครั้ง"
            )
        }

        // An expiry at or before the server time wipes all saved license state before reporting
        // EXPIRED.
        if (expiresMs <= serverMs) {
            clear(context)
            return Result(
                false,
                "EXPIRED",
                "KEY หมดอายุแล้ว",
                expiresAt = expiresText
            )
        }

        // Server-reported remaining time is capped by what the timestamps allow
        val computedRemaining = ((expiresMs - serverMs) / 1000L).coerceAtLeast(0L)
        // A zero or negative server value counts as absent, and the computed value is used
        // instead.
        val serverRemaining = accountResult.remainingSeconds.takeIf { it > 0L }
        val safeRemaining = if (serverRemaining != null) {
            // Example: expiry 10:00:00 and server time 09:59:00 give a computed 60 seconds. A
            // server claim of 100 is cut to 65, while a claim of 30 is kept as 30.
            serverRemaining.coerceAtMost(computedRemaining + 5L)
        } else {
            computedRemaining
        }

        // The nearby-player flag is written as true whatever the login result holds. The anti-hide
        // flag is taken from the login result; verifyBlocking's save does not touch it, so this
        // value survives later verifies.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(PREF_KEY, safeKey)
            putString(PREF_EXPIRES_AT, expiresText)
            putLong(PREF_EXPIRES_MS, expiresMs)
            putLong(PREF_SERVER_TIME_MS, serverMs)
            putLong(PREF_SERVER_ELAPSED_MS, SystemClock.elapsedRealtime())
            putLong(PREF_LAST_OK_MS, SystemClock.elapsedRealtime())
            putBoolean(PREF_VVIP_ACCESS, accountResult.vvipAccess)
            putInt(PREF_FEATURE_POLICY_VERSION, accountResult.featurePolicyVersion)
            putBoolean(PREF_ALLOW_FEATURE_NEARBY_PLAYER, true)
            putBoolean(PREF_ALLOW_FEATURE_ANTI_HIDE, accountResult.allowFeatureAntiHide)
        }

        return Result(
            ok = true,
            code = "ACCOUNT_LOGIN_VALID",
            message = "เข้าสู่ระบบและตรวจสิทธิ์สำเร็จ",
            expiresAt = expiresText,
            remainingSeconds = safeRemaining,
            vvipAccess = accountResult.vvipAccess,
            featurePolicyVersion = accountResult.featurePolicyVersion,
            allowFeatureNearbyPlayer = true,
            allowFeatureAntiHide = accountResult.allowFeatureAntiHide,
            serverTime = serverTimeText
        )
    }

    /**
     * Checks run in a fixed order before any network call: key fallback, saved session, blank key,
     * then URL configuration. Each failure returns a Result instead of throwing.
     */
    private fun verifyBlocking(context: Context, licenseKey: String): Result {
        val safeKey = licenseKey.ifBlank { AccountAuthManager.getSavedLicenseKey(context) }.trim()
        if (!AccountAuthManager.hasSavedSession(context)) return Result(false, "ACCOUNT_REQUIRED", "กรุณาลงชื่อเข้าใช้บัญชีก่อน")
        if (safeKey.isBlank()) return Result(false, "EMPTY_KEY", "บัญชียังไม่ได้ผูก KEY")
        // The URL counts as unset when it is blank or still contains the text PUT_.
        if (AuthServerConfig.API_URL.contains("PUT_") || AuthServerConfig.API_URL.isBlank()) {
            return Result(false, "LICENSE_URL_NOT_SET", "ยังไม่ได้ตั้งค่า AuthServerConfig.API_URL")
        }

        val deviceHash = AccountAuthManager.getBoundDeviceHash(context)
        // The wall-clock nonce goes into both the request body and client_sig, so the two must use
        // the same value.
        val nonce = System.currentTimeMillis()
        val username = AccountAuthManager.getSavedUsername(context)

        val body = JSONObject().apply {
            put("action", "verify")
            put("username", username)
            put("license_key", safeKey)
            put("device_hash", deviceHash)
            put("device_name", deviceName())
            put("android_id_tail", androidIdTail(context))
            put("package_name", context.packageName)
            put("app_version", "9WING.PRO V1")
            put("feature_policy_version", SUPPORTED_FEATURE_POLICY_VERSION)
            put("session_token", AccountAuthManager.getSavedSessionToken(context))
            put("session_version", AccountAuthManager.getSavedSessionVersion(context))
            put("nonce", nonce)
            // client_sig is the SHA-256 hex of the action, the lowercased username, the device
            // hash, the nonce and a fixed suffix, joined by pipes.
            put(
                "client_sig",
                sha256Hex(
                    "verify|${username.lowercase()}|$deviceHash|$nonce|ACCOUNT_SECRET_PLACEHOLDER"
                )
            )
        }

        // postJson throws on non-2xx, empty or non-object responses. The exception propagates up
        // to verifyAsync, which reports it as NETWORK_ERROR. Validating again in parseJsonObject
        // repeats the same checks on already-trimmed text.
        val raw = postJson(body.toString())
        val root = parseJsonObject(raw)

        val ok = root.optBoolean("ok", false)
        val code = root.optString("code", if (ok) "VALID" else "ERROR")
        val message = root.optString("message", if (ok) "KEY ใช้งานได้" else "KEY ใช้งานไม่ได้")
        val expiresAt = root.optString("expires_at", "")
        val serverTime = root.optString("server_time", "")
        val remainingServer = root.optLong("remaining_seconds", 0L)
        // has separates an absent vvip_access from an explicit false. An absent value is treated
        // as false in both the token check and the saved flag.
        val hasVvipAccess = root.has("vvip_access")
        val vvipAccess = root.optBoolean("vvip_access", false)
        val policy = root.optJSONObject("policy")
        val hasFeatureNearbyPolicy = policy != null && policy.has("featurePolicyVersion") && policy.has("allowFeatureNearbyPlayer")
        val featurePolicyVersion = policy?.optInt("featurePolicyVersion", 0) ?: 0
        // Example: a missing policy object or featurePolicyVersion 0 forces false here. This value
        // feeds only the current-form check token, so it must mirror what the server hashed.
        val allowFeatureNearbyPlayer = if (featurePolicyVersion >= SUPPORTED_FEATURE_POLICY_VERSION) {
            policy?.optBoolean("allowFeatureNearbyPlayer", false) ?: false
        } else {
            false
        }
        val serverCheckToken = root.optString("check_token", "")

        if (!ok) {
            // Only these four codes also drop the saved account session. Other failures keep the
            // session and leave the saved license preferences untouched.
            if (code in setOf("SESSION_INVALID", "DEVICE_TRANSFERRED", "SESSION_REPLACED", "ACCOUNT_DISABLED")) {
                AccountAuthManager.clearSession(context)
            }
            return Result(
                ok = false,
                code = code,
                message = message,
                expiresAt = expiresAt,
                remainingSeconds = remainingServer
            )
        }

        // The server's check token may be in the current, VVIP-only or legacy form
        val expected = makeCheckToken(
            key = safeKey,
            deviceHash = deviceHash,
            expiresAt = expiresAt,
            serverTime = serverTime,
            remaining = remainingServer,
            vvipAccess = if (hasVvipAccess) vvipAccess else false,
            featurePolicyVersion = featurePolicyVersion,
            allowFeatureNearbyPlayer = allowFeatureNearbyPlayer
        )
        val expectedLegacyVvip = makeVvipCheckToken(
            key = safeKey,
            deviceHash = deviceHash,
            expiresAt = expiresAt,
            serverTime = serverTime,
            remaining = remainingServer,
            vvipAccess = vvipAccess
        )
        val expectedLegacy = makeLegacyCheckToken(
            key = safeKey,
            deviceHash = deviceHash,
            expiresAt = expiresAt,
            serverTime = serverTime,
            remaining = remainingServer
        )

        // A blank check_token never matches. Otherwise, equality with any one of the three forms
        // is enough, and a mismatch wipes the saved license state.
        val tokenMatched = serverCheckToken.isNotBlank() && (
            serverCheckToken == expected ||
                serverCheckToken == expectedLegacyVvip ||
                serverCheckToken == expectedLegacy
            )
        if (!tokenMatched) {
            clear(context)
            return Result(false, "BAD_SERVER_TOKEN", "Server token ไม่ถูกต้อง")
        }

        val expiresMs = parseBangkokTime(expiresAt)
        val serverMs = parseBangkokTime(serverTime)

        // Unlike the login path, remaining_seconds from the server is returned here as sent,
        // without capping it against the timestamps.
        if (expiresMs <= 0L || serverMs <= 0L || expiresMs <= serverMs) {
            clear(context)
            return Result(false, "EXPIRED", "KEY หมดอายุแล้ว", expiresAt)
        }

        // This edit leaves the anti-hide flag alone, so whatever value was saved before a
        // successful verify stays in place.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(PREF_KEY, safeKey)
            putString(PREF_EXPIRES_AT, expiresAt)
            putLong(PREF_EXPIRES_MS, expiresMs)
            putLong(PREF_SERVER_TIME_MS, serverMs)
            putLong(PREF_SERVER_ELAPSED_MS, SystemClock.elapsedRealtime())
            putLong(PREF_LAST_OK_MS, SystemClock.elapsedRealtime())
            putBoolean(PREF_VVIP_ACCESS, if (hasVvipAccess) vvipAccess else false)
            putInt(PREF_FEATURE_POLICY_VERSION, featurePolicyVersion)
            putBoolean(PREF_ALLOW_FEATURE_NEARBY_PLAYER, true)
        }

        return Result(
            ok = true,
            code = code,
            message = message,
            expiresAt = expiresAt,
            remainingSeconds = remainingServer,
            vvipAccess = if (hasVvipAccess) vvipAccess else false,
            featurePolicyVersion = featurePolicyVersion,
            allowFeatureNearbyPlayer = true,
            serverTime = serverTime
        )
    }

    /**
     * A blank saved key invokes the callback synchronously on the caller's thread, not through the
     * main-looper post that verifyAsync uses.
     */
    fun refreshSavedKeyAsync(context: Context, callback: (Result) -> Unit = {}) {
        val key = getSavedKey(context).trim()
        if (key.isBlank()) {
            callback(Result(false, "NO_SAVED_KEY", "ยังไม่มี KEY ที่บันทึกไว้"))
            return
        }
        verifyAsync(context.applicationContext, key, callback)
    }

    /**
     * Estimates the current server time as the saved server time plus the elapsedRealtime that has
     * passed since saving, so device wall-clock changes do not move it. Example: saved server time
     * 09:00:00, expiry 10:00:00 and 600000 ms elapsed give 3000 seconds. It returns -1 when no
     * timing data is saved, and 0 once the expiry has passed.
     */
    fun getRemainingSecondsNow(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val expiresMs = prefs.getLong(PREF_EXPIRES_MS, 0L)
        val serverTimeMs = prefs.getLong(PREF_SERVER_TIME_MS, 0L)
        val serverElapsedMs = prefs.getLong(PREF_SERVER_ELAPSED_MS, 0L)

        if (expiresMs <= 0L || serverTimeMs <= 0L || serverElapsedMs <= 0L) {
            return -1L
        }

        val currentServerMs = serverTimeMs + (SystemClock.elapsedRealtime() - serverElapsedMs)
        return ((expiresMs - currentServerMs) / 1000L).coerceAtLeast(0L)
    }

    /**
     * Reports expired only when a key is saved and the remaining time is exactly 0. A result of
     * -1, meaning no timing data, counts as not expired.
     */
    fun isExpiredNow(context: Context): Boolean {
        val key = getSavedKey(context)
        if (key.isBlank()) return false

        val remainSeconds = getRemainingSecondsNow(context)
        return remainSeconds == 0L
    }

    /**
     * Example: 90061 seconds gives 1 day and 01:01:01 with zero-padded fields, and the day part is
     * omitted when it is zero. Negative input returns the no-data text.
     */
    fun formatRemainingThai(seconds: Long): String {
        if (seconds < 0L) return "ยังไม่พบข้อมูลวันใช้งาน"

        val days = seconds / 86400L
        val hours = (seconds % 86400L) / 3600L
        val minutes = (seconds % 3600L) / 60L
        val secs = seconds % 60L

        return if (days > 0L) {
            "เหลือ $days วัน ${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${secs.toString().padStart(2, '0')}"
        } else {
            "เหลือ ${hours.toString().padStart(2, '0')}:${minutes.toString().padStart(2, '0')}:${secs.toString().padStart(2, '0')}"
        }
    }

    /**
     * Fields are not padded, so 3661 becomes 0d 1h 1m 1s. Negative input shows dashes in every
     * field.
     */
    fun formatRemainingCompact(seconds: Long): String {
        if (seconds < 0L) return "--d --h --m --s"

        val days = seconds / 86400L
        val hours = (seconds % 86400L) / 3600L
        val minutes = (seconds % 3600L) / 60L
        val secs = seconds % 60L

        return "${days}d ${hours}h ${minutes}m ${secs}s"
    }

    /**
     * Removes every key in this file, including the VVIP and feature flags. The account session
     * kept by AccountAuthManager is left alone.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit { clear() }
    }

    /**
     * Hashes ANDROID_ID, five Build fields and the package name joined by pipes, so any change to
     * one of them changes the result. verifyBlocking sends the hash from
     * AccountAuthManager.getBoundDeviceHash rather than calling this.
     */
    fun makeDeviceHash(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()

        val raw = listOf(
            androidId,
            Build.MANUFACTURER.orEmpty(),
            Build.MODEL.orEmpty(),
            Build.BRAND.orEmpty(),
            Build.DEVICE.orEmpty(),
            Build.PRODUCT.orEmpty(),
            context.packageName
        ).joinToString("|")

        return sha256Hex(raw)
    }

    private fun androidIdTail(context: Context): String {
        val id = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        ).orEmpty()
        // At most the last four characters of ANDROID_ID leave the device.
        return if (id.length <= 4) id else id.takeLast(4)
    }

    /**
     * Null or blank parts are dropped, so the result may be an empty string.
     */
    private fun deviceName(): String {
        return listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { !it.isNullOrBlank() }
            .joinToString(" ")
    }

    /**
     * Field order and pipe separators must match the server's string exactly, or the hash differs.
     * Booleans and the Int are rendered by Kotlin's toString, for example true and 1.
     */
    private fun makeCheckToken(
        key: String,
        deviceHash: String,
        expiresAt: String,
        serverTime: String,
        remaining: Long,
        vvipAccess: Boolean,
        featurePolicyVersion: Int,
        allowFeatureNearbyPlayer: Boolean
    ): String {
        return sha256Hex(
            "$key|$deviceHash|$expiresAt|$serverTime|$remaining|$vvipAccess|$featurePolicyVersion|$allowFeatureNearbyPlayer|$LICENSE_TOKEN_SECRET"
        )
    }

    private fun makeVvipCheckToken(
        key: String,
        deviceHash: String,
        expiresAt: String,
        serverTime: String,
        remaining: Long,
        vvipAccess: Boolean
    ): String {
        return sha256Hex(
            "$key|$deviceHash|$expiresAt|$serverTime|$remaining|$vvipAccess|$LICENSE_TOKEN_SECRET"
        )
    }

    private fun makeLegacyCheckToken(
        key: String,
        deviceHash: String,
        expiresAt: String,
        serverTime: String,
        remaining: Long
    ): String {
        return sha256Hex(
            "$key|$deviceHash|$expiresAt|$serverTime|$remaining|$LICENSE_TOKEN_SECRET"
        )
    }

    /**
     * Expects yyyy-MM-dd HH:mm:ss in Asia/Bangkok and returns epoch milliseconds, or 0 for blank
     * or unparseable text. A fresh formatter per call avoids sharing SimpleDateFormat, which is
     * not thread-safe, across verify threads.
     */
    private fun parseBangkokTime(value: String): Long {
        if (value.isBlank()) return 0L

        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("Asia/Bangkok")
            sdf.parse(value)?.time ?: 0L
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Connects with a 10 s timeout, reads with a 15 s timeout, and follows redirects, so finalUrl
     * names the actual endpoint in error text. The body is read and the connection closed before
     * the status check, and a non-2xx status then throws SERVER_HTTP_ with the code while
     * discarding the body.
     */
    internal fun postJson(body: String): String {
        val conn = URL(AuthServerConfig.API_URL).openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = true
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("Accept", "application/json")
        conn.doOutput = true

        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(body)
        }

        val httpCode = conn.responseCode
        val finalUrl = conn.url.toString()
        val contentType = conn.contentType.orEmpty()
        val stream = if (httpCode in 200..299) conn.inputStream else conn.errorStream

        // Without an error stream, fall back to the regular input stream
        val text = BufferedReader(InputStreamReader(stream ?: conn.inputStream)).use { it.readText() }
        conn.disconnect()

        if (httpCode !in 200..299) {
            throw IllegalStateException("SERVER_HTTP_$httpCode")
        }
        if (text.isBlank()) {
            throw IllegalStateException("EMPTY_SERVER_RESPONSE http=$httpCode")
        }

        return validateJsonText(text, httpCode, contentType, finalUrl)
    }

    /**
     * Validates without real response metadata, passing fixed http and content-type values that
     * appear only in error messages. The JSONObject constructor then throws JSONException on
     * malformed text.
     */
    internal fun parseJsonObject(text: String): JSONObject {
        return JSONObject(validateJsonText(text, 200, "application/json", AuthServerConfig.API_URL))
    }

    private fun validateJsonText(
        raw: String,
        httpCode: Int,
        contentType: String,
        finalUrl: String
    ): String {
        // Strips surrounding whitespace and a leading byte-order mark before the checks. Example:
        // an HTML error page throws SERVER_RETURNED_HTML, and a body starting with [ throws
        // INVALID_SERVER_RESPONSE. Only the first character is checked here; full parsing happens
        // in JSONObject.
        val text = raw.trim().removePrefix("\uFEFF")

        if (text.startsWith("<!DOCTYPE", ignoreCase = true) || text.startsWith("<html", ignoreCase = true)) {
            throw IllegalStateException(
                "SERVER_RETURNED_HTML http=$httpCode type=${contentType.take(80)} url=${finalUrl.take(160)}"
            )
        }

        if (!text.startsWith("{")) {
            throw IllegalStateException(
                "INVALID_SERVER_RESPONSE http=$httpCode body=${text.take(120)}"
            )
        }

        return text
    }

    /**
     * Produces 64 lowercase hex characters, two per byte. Masking with 0xff keeps negative bytes
     * from sign-extending into longer strings.
     */
    internal fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
