/*
 * Serves a 100,000-byte body with chunked encoding, so no Content-Length arrives and the download
 * has an unknown size. Every progress call must then carry percent -1, and the finished file must
 * still hold every byte even though the length check is skipped.
 */
package com.yg.by9wingbot

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {

    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun downloadOfUnknownSizeReportsBytesOnly() {
        val server = answering(200, "x".repeat(100_000), chunked = true)
        val percents = mutableSetOf<Int>()
        var done: File? = null
        AppUpdateManager.downloadApk(
            context,
            "http://127.0.0.1:${server.address.port}/download/app.apk",
            { percent, _, _ -> percents += percent },
            { done = it },
            { throw AssertionError(it) }
        )
        waitUntil { done != null }
        server.stop(0)
        assertEquals(setOf(-1), percents)
        assertEquals(100_000L, done!!.length())
    }
}
