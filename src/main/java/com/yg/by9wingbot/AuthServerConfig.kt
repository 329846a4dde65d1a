/*
 * Both addresses are read from system properties on every access, so a property a test sets or
 * clears takes effect at the very next request.
 */
package com.yg.by9wingbot

object AuthServerConfig {

    // The account/licence API. Unset, it stays a placeholder that LicenseManager refuses to call;
    // -Dby9wingbot.apiUrl=... points it at a server.
    val API_URL: String
        get() = System.getProperty("by9wingbot.apiUrl", "https://PUT_YOUR_API_HOST/api.php")

    // The host of app-version.json and download/app.apk; -Dby9wingbot.updateBaseUrl=... points it elsewhere.
    val UPDATE_BASE_URL: String
        get() = System.getProperty("by9wingbot.updateBaseUrl", "https://app.example")
}
