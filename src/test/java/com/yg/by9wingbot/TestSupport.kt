/*
 * Shared helpers for the Robolectric tests. startStandIn and answering start local servers and
 * point both AuthServerConfig properties at them. waitUntil idles the main looper while worker
 * threads finish. signIn performs a real loginAsync so that tests begin with a saved session.
 */
package com.yg.by9wingbot

import android.content.Context
import android.os.Looper
import android.view.View
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf
import standin.ApiStandIn

/** A data folder for the stand-in: two accounts (one with a bound key), a version file and an APK. */
internal fun startStandIn(dir: File, requiredCode: Int = 250): ApiStandIn {
    File(dir, "accounts.properties").writeText("demo=secret,KEY-1234-5678\nnokey=secret\n")
    File(dir, "app-version.json").writeText("""{"requiredVersionCode": $requiredCode, "requiredVersionName": "9WING.PRO V3"}""")
    File(dir, "download").mkdirs()
    // Each byte is its index truncated to a byte, so the pattern repeats every 256 bytes and a
    // misplaced chunk fails a byte-for-byte comparison.
    File(dir, "download/app.apk").writeBytes(ByteArray(300_000) { it.toByte() })
    return ApiStandIn.start(0, dir.toPath()).also { pointAt(it.port()) }
}

internal fun pointAt(port: Int) {
    // Both properties are reset on every start, since each server gets a new port.
    System.setProperty("by9wingbot.apiUrl", "http://127.0.0.1:$port/api")
    System.setProperty("by9wingbot.updateBaseUrl", "http://127.0.0.1:$port")
}

/** A server that gives every request the same answer, for answers that the stand-in never gives. */
internal fun answering(status: Int, body: String, chunked: Boolean = false): HttpServer {
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") { exchange ->
        exchange.requestBody.readBytes()
        val bytes = body.toByteArray()
        // A length of 0 makes HttpServer send a chunked body with no Content-Length, which the
        // download sees as an unknown size.
        exchange.sendResponseHeaders(status, if (chunked) 0L else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
    server.start()
    pointAt(server.address.port)
    return server
}

/** Runs the main looper until the condition holds, while the app's threads work. */
internal fun waitUntil(condition: () -> Boolean) {
    // Ten seconds of wall-clock time; after that, check throws IllegalStateException with "timed
    // out".
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * The prefix matches the names AccountAuthManager and AppUpdateManager give their threads, so none
 * alive means their background work has ended.
 */
internal fun appThreadsDone() = Thread.getAllStackTraces().keys.none { it.name.startsWith("9WING-") }

internal fun signIn(context: Context, username: String): AccountAuthManager.Result {
    var result: AccountAuthManager.Result? = null
    AccountAuthManager.loginAsync(context, username, "secret") { result = it }
    waitUntil { result != null && appThreadsDone() }
    return result!!
}

internal fun <T : View> View.view(id: Int): T = findViewById<T>(id)!!
