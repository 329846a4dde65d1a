/*
 * Checks that a heartbeat which cannot reach the server reports NETWORK_ERROR yet keeps the saved
 * session. The sign-in runs while the standIn server is up. The server is then stopped before the
 * heartbeat, so the connection itself fails and lands in runAsync's catch.
 */
package com.yg.by9wingbot

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountAuthManagerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun heartbeatKeepsSessionWhenServerIsUnreachable() {
        startStandIn(tmp.newFolder()).let { standIn ->
            signIn(context, "demo")
            standIn.stop()
        }
        var result: AccountAuthManager.Result? = null
        AccountAuthManager.heartbeatAsync(context) { result = it }
        waitUntil { result != null }
        assertEquals("NETWORK_ERROR", result!!.code)
        assertTrue(AccountAuthManager.hasSavedSession(context))
    }
}
