/*
 * Checks LicenseManager against the ApiStandIn server and against single-answer servers from
 * answering. It covers how a login snapshot is accepted, saved, masked and counted down. It also
 * covers how verify handles refusals, foreign tokens, broken answers and session-clearing codes.
 * setUp points both server properties at a fresh server for every test, and tests that need an
 * account sign in through AccountAuthManager first.
 */
package com.yg.by9wingbot

import android.os.Looper
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class LicenseManagerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var standIn: ApiStandIn
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        standIn = startStandIn(tmp.newFolder())
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    /**
     * The arguments go positionally into AccountAuthManager.Result as licenseKey, expiresAt,
     * serverTime, remainingSeconds and vvipAccess, with ok true and code LOGIN_OK.
     */
    private fun snapshot(key: String, expiresAt: String = "", serverTime: String = "", remaining: Long = 0L, vvip: Boolean = false) =
        LicenseManager.acceptAccountLoginSnapshot(
            context,
            AccountAuthManager.Result(true, "LOGIN_OK", "ok", key, expiresAt, serverTime, remaining, vvip)
        )

    private fun verify(key: String): LicenseManager.Result {
        var result: LicenseManager.Result? = null
        LicenseManager.verifyAsync(context, key) { result = it }
        waitUntil { result != null }
        return result!!
    }

    @Test
    fun snapshotRefusesWithoutAccountKeyOrLicenceData() {
        assertEquals("ACCOUNT_REQUIRED", snapshot("KEY").code)
        signIn(context, "nokey")
        assertEquals("EMPTY_KEY", snapshot("").code)
        // An expiry without a server time counts as missing licence data, which is the code on
        // which loginAsync falls back to verifyAsync. None of these three refusals saves a key.
        assertEquals("LOGIN_LICENSE_DATA_MISSING", snapshot("KEY", expiresAt = "2027-01-02 00:00:00").code)
        assertEquals("", LicenseManager.getSavedKey(context))
    }

    @Test
    fun expiredSnapshotClearsSavedLicence() {
        signIn(context, "demo")
        assertTrue(snapshot("KEY-1234-5678", "2027-01-02 00:00:00", "2027-01-01 00:00:00").ok)
        // An expiry equal to the server time leaves zero seconds, which already counts as expired.
        // The refusal also wipes the key that the snapshot just above saved.
        assertEquals("EXPIRED", snapshot("KEY-1234-5678", "2027-01-01 00:00:00", "2027-01-01 00:00:00").code)
        assertEquals("", LicenseManager.getSavedKey(context))
    }

    @Test
    fun snapshotSavesLicenceAndCountsDownItsTime() {
        signIn(context, "demo")
        val result = snapshot("ABCD12345678", "2027-01-02 01:01:01", "2027-01-01 00:00:00", remaining = 999_999L, vvip = true)
        // The 999,999 passed as remaining reaches neither figure. The span from server time to
        // expiry is 1 day 01:01:01, which is 86,400 + 3,600 + 60 + 1 = 90,061 seconds, the value
        // getRemainingSecondsNow is expected to give.
        assertEquals(90_066L, result.remainingSeconds)
        assertEquals("ACCOUNT: demo | KEY: READY | expires 2027-01-02 01:01:01", LicenseManager.getSavedStatus(context))
        // The expected masks are as follows. A 12-character key shows its first four and last five
        // characters. The later nine-character key shows only its last four, and the
        // four-character key shows none.
        assertEquals("ABCD-••••-45678", LicenseManager.getMaskedSavedKey(context))
        // vvip true gives VVIP; the later snapshot with the default false gives VIP.
        assertEquals("VVIP", LicenseManager.getAccessLabel(context))
        assertEquals(90_061L, LicenseManager.getRemainingSecondsNow(context))
        assertEquals("เหลือ 1 วัน 01:01:01", LicenseManager.formatRemainingThai(90_061L))
        assertEquals("เหลือ 01:01:01", LicenseManager.formatRemainingThai(3_661L))
        assertEquals("1d 1h 1m 1s", LicenseManager.formatRemainingCompact(90_061L))
        // The countdown follows the Robolectric clock that idleFor advances. After 61 seconds,
        // 90,061 − 61 = 90,000 remain, and 90,000 seconds more reach zero, which isExpiredNow
        // treats as expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertEquals(90_000L, LicenseManager.getRemainingSecondsNow(context))
        assertFalse(LicenseManager.isExpiredNow(context))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90_000))
        assertTrue(LicenseManager.isExpiredNow(context))

        snapshot("ABCDE6789", "2027-01-02 00:00:00", "2027-01-01 00:00:00")
        assertEquals("••••-6789", LicenseManager.getMaskedSavedKey(context))
        assertEquals("VIP", LicenseManager.getAccessLabel(context))
        snapshot("ABCD", "2027-01-02 00:00:00", "2027-01-01 00:00:00")
        assertEquals("••••", LicenseManager.getMaskedSavedKey(context))
        // After clear no expiry is known, so the remaining time is -1 and both formatters print
        // their no-data text.
        LicenseManager.clear(context)
        assertEquals(-1L, LicenseManager.getRemainingSecondsNow(context))
        assertEquals("ยังไม่พบข้อมูลวันใช้งาน", LicenseManager.formatRemainingThai(-1L))
        assertEquals("--d --h --m --s", LicenseManager.formatRemainingCompact(-1L))
    }

    @Test
    fun verifyRefusedByStandInSavesNothing() {
        signIn(context, "demo")
        val result = verify("KEY-1234-5678")
        assertEquals("LICENSE_REFUSED", result.code)
        assertFalse(result.ok)
        assertTrue(standIn.received.last().contains(LicenseManager.makeDeviceHash(context)))
        assertEquals("", LicenseManager.getSavedKey(context))
        assertEquals("ACCOUNT: demo | license not verified", LicenseManager.getSavedStatus(context))
        assertTrue(AccountAuthManager.hasSavedSession(context))
    }

    @Test
    fun verifyWithForeignCheckTokenClearsSavedLicence() {
        signIn(context, "demo")
        snapshot("KEY-1234-5678", "2027-01-02 00:00:00", "2027-01-01 00:00:00")
        // The answer is ok and VALID but carries a check_token that LicenseManager rejects. That
        // turns it into BAD_SERVER_TOKEN and wipes the licence the snapshot just saved.
        val server = answering(
            200,
            """{"ok":true,"code":"VALID","expires_at":"2027-01-02 00:00:00","server_time":"2027-01-01 00:00:00","remaining_seconds":86400,"check_token":"0123abcd"}"""
        )
        try {
            assertEquals("BAD_SERVER_TOKEN", verify("KEY-1234-5678").code)
        } finally {
            server.stop(0)
        }
        assertEquals("", LicenseManager.getSavedKey(context))
    }

    @Test
    fun verifyTurnsHtmlOrBrokenAnswersIntoNetworkErrors() {
        signIn(context, "demo")
        // Each case gets its own server, stopped in finally so that the next answering call binds
        // a new port and repoints the API property.
        for ((status, body, reason) in listOf(
            Triple(200, "<!DOCTYPE html><html></html>", "SERVER_RETURNED_HTML"),
            Triple(200, "not json", "INVALID_SERVER_RESPONSE"),
            Triple(500, "{}", "SERVER_HTTP_500")
        )) {
            val server = answering(status, body)
            try {
                val result = verify("KEY-1234-5678")
                assertEquals("NETWORK_ERROR", result.code)
                assertTrue(result.message, result.message.contains(reason))
            } finally {
                server.stop(0)
            }
        }
    }

    @Test
    fun verifySessionClearingCodeSignsOut() {
        signIn(context, "demo")
        val server = answering(200, """{"ok":false,"code":"SESSION_REPLACED","message":"signed in elsewhere"}""")
        try {
            assertEquals("SESSION_REPLACED", verify("KEY-1234-5678").code)
            assertFalse(AccountAuthManager.hasSavedSession(context))
            // answering still returns SESSION_REPLACED, so ACCOUNT_REQUIRED here comes from the
            // cleared session, not from the server.
            assertEquals("ACCOUNT_REQUIRED", verify("KEY-1234-5678").code)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun verifyNeedsConfiguredUrlAndRefreshNeedsSavedKey() {
        signIn(context, "demo")
        // Without the property, API_URL falls back to its default host, which verify refuses with
        // LICENSE_URL_NOT_SET.
        System.clearProperty("by9wingbot.apiUrl")
        assertEquals("LICENSE_URL_NOT_SET", verify("KEY-1234-5678").code)
        var refreshed: LicenseManager.Result? = null
        LicenseManager.refreshSavedKeyAsync(context) { refreshed = it }
        // This is read without waitUntil, so the callback for a missing saved key must have run
        // before refreshSavedKeyAsync returned.
        assertEquals("NO_SAVED_KEY", refreshed!!.code)
    }
}
