/*
 * Drives MainActivity through Robolectric against ApiStandIn. It covers the sign-in form, the
 * heartbeat loop, the version dialog shown after sign-in, the APK download and install, and
 * cleanup of the update folder. Each test gets a fresh data folder and server from setUp. Network
 * work runs on real threads, so tests idle the main looper with waitUntil and often also wait for
 * appThreadsDone, so that no worker outlives its test. Time-driven steps, such as the 30-second
 * heartbeat and the cleanup delay, are advanced with idleFor on the main looper.
 */
package com.yg.by9wingbot

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.ApiStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var data: File
    private lateinit var standIn: ApiStandIn
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    private val screen get() = activity.window.decorView
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * The folder AppUpdateManager downloads into.
     */
    private val updates get() = File(context.cacheDir, "updates")

    @Before
    fun setUp() {
        // FileProvider keeps the roots it resolved in a static map, and each test has its own cache folder
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.set(null, HashMap<String, Any>())
        data = tmp.newFolder()
        standIn = startStandIn(data)
    }

    @After
    fun tearDown() {
        standIn.stop()
    }

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun text(root: View, id: Int) = root.view<TextView>(id).text.toString()

    /**
     * Counts received bodies whose compact JSON carries that action value.
     */
    private fun actions(action: String) = standIn.received.count { it.contains("\"action\":\"$action\"") }

    private fun submit(username: String, password: String) {
        screen.view<EditText>(R.id.etUsername).setText(username)
        screen.view<EditText>(R.id.etPassword).setText(password)
        screen.view<Button>(R.id.btnSubmit).performClick()
    }

    private fun signInToDialog(): View {
        launch()
        submit("demo", "secret")
        waitUntil { ShadowDialog.getLatestDialog() != null }
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    private fun alertAfter(username: String, password: String): String {
        launch()
        submit(username, password)
        val alert = screen.view<TextView>(R.id.tvStatusAlert)
        waitUntil { alert.visibility == View.VISIBLE }
        // Whether the server refused or the connection failed, the loading bar must be hidden
        // again once the alert shows.
        assertEquals(View.GONE, screen.view<View>(R.id.pbLoading).visibility)
        return alert.text.toString()
    }

    private fun downloadToInstaller(dialog: View): Intent {
        dialog.view<View>(R.id.btnDownloadInstall).performClick()
        // Robolectric records the installer Intent instead of launching it, so the wait ends once
        // startActivity has been called.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun openingRemovesLeftoverUpdatesAndFillsSavedUsername() {
        signIn(context, "demo")
        File(updates, "app-update.apk").apply { parentFile!!.mkdirs() }.writeText("old")
        launch()
        assertEquals("demo", screen.view<EditText>(R.id.etUsername).text.toString())
        assertEquals(View.GONE, screen.view<View>(R.id.tvStatusAlert).visibility)
        assertFalse(updates.exists())
    }

    @Test
    fun incompleteFormShowsAlertAndSendsNothing() {
        launch()
        submit("demo", "")
        assertEquals("กรุณากรอก Username และ Password ให้ครบถ้วน", text(screen, R.id.tvStatusAlert))
        assertTrue(standIn.received.isEmpty())
    }

    @Test
    fun signInSavesSessionChecksVersionAndBeatsAfter30Seconds() {
        launch()
        submit("demo", "secret")
        // This is checked before any idle, so the bar must be shown on the click itself while the
        // login thread is still running.
        assertEquals(View.VISIBLE, screen.view<ProgressBar>(R.id.pbLoading).visibility)
        waitUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("เข้าสู่ระบบสำเร็จ: demo", ShadowToast.getTextOfLatestToast())
        assertTrue(AccountAuthManager.hasSavedSession(context))
        // No heartbeat goes out until 30 seconds of looper time pass. Waiting for appThreadsDone
        // keeps the heartbeat thread from running on into the next test.
        assertEquals(0, actions("heartbeat"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { actions("heartbeat") == 1 && appThreadsDone() }
    }

    @Test
    fun failedSignInShowsServerMessageOrNetworkError() {
        assertEquals("ชื่อผู้ใช้หรือรหัสผ่านไม่ถูกต้อง", alertAfter("demo", "wrong"))
        assertFalse(AccountAuthManager.hasSavedSession(context))
        // With the server stopped, the connection fails and the alert shows the fixed prefix that
        // runAsync puts on NETWORK_ERROR messages.
        standIn.stop()
        assertTrue(alertAfter("demo", "secret").startsWith("เชื่อมต่อระบบบัญชีไม่สำเร็จ: "))
    }

    @Test
    fun signInSendsBoundKeyToVerifyWhichIsRefused() {
        // demo is bound to KEY-1234-5678, but the server's login answer has no expiry or server
        // time. loginAsync therefore sends verify, which the server refuses.
        signInToDialog()
        waitUntil { appThreadsDone() }
        assertTrue(standIn.received.any { it.contains("\"action\":\"verify\"") && it.contains("KEY-1234-5678") })
        assertEquals("ACCOUNT: demo | license not verified", LicenseManager.getSavedStatus(context))
    }

    @Test
    fun heartbeatClearsReplacedSessionAndLoopStops() {
        signInToDialog()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { actions("heartbeat") == 1 && appThreadsDone() }
        assertTrue(AccountAuthManager.hasSavedSession(context))
        // The same account signs in on another device
        val conn = URL("http://127.0.0.1:${standIn.port()}/api").openConnection() as HttpURLConnection
        conn.doOutput = true
        conn.outputStream.use { it.write("""{"action":"login","username":"demo","password":"secret"}""".toByteArray()) }
        assertEquals(200, conn.responseCode)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitUntil { actions("heartbeat") == 2 && appThreadsDone() }
        assertFalse(AccountAuthManager.hasSavedSession(context))
        // Ninety more seconds would allow three more beats at 30 seconds each. The count stays at
        // 2, so the loop stops once the session is cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        waitUntil { appThreadsDone() }
        assertEquals(2, actions("heartbeat"))
    }

    @Test
    fun versionDialogShowsUserAndBothVersions() {
        val dialog = signInToDialog()
        // The current build is code 246 (V1) and the server file asks for 250, so the dialog
        // offers the update and shows a dismiss button.
        assertEquals("ตรวจพบเวอร์ชันใหม่ !", text(dialog, R.id.tvDialogTitle))
        assertEquals("ยินดีต้อนรับ: demo", text(dialog, R.id.tvDialogUserWelcome))
        assertEquals("9WING.PRO V1", text(dialog, R.id.tvCurrentVersion))
        assertEquals("Code: 246", text(dialog, R.id.tvCurrentCode))
        assertEquals("9WING.PRO V3", text(dialog, R.id.tvRequiredVersion))
        assertEquals("Code: 250", text(dialog, R.id.tvRequiredCode))
        assertEquals(View.VISIBLE, dialog.view<View>(R.id.btnDismiss).visibility)
    }

    @Test
    fun currentVersionDialogEntersAndMissingVersionFileKeepsDefaults() {
        // The required code 246 equals the current one, so the dialog shows the up-to-date title
        // without dismiss, and its main button only closes it.
        File(data, "app-version.json").writeText("""{"requiredVersionCode": 246}""")
        var dialog = signInToDialog()
        assertEquals("เวอร์ชันของคุณล่าสุดแล้ว", text(dialog, R.id.tvDialogTitle))
        assertEquals(View.GONE, dialog.view<View>(R.id.btnDismiss).visibility)
        dialog.view<View>(R.id.btnDownloadInstall).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // With the file gone the server answers 404, and the dialog keeps its built-in required
        // version.
        File(data, "app-version.json").delete()
        ShadowDialog.reset()
        dialog = signInToDialog()
        assertEquals("Code: 247", text(dialog, R.id.tvRequiredCode))
        assertEquals("9WING.PRO V2", text(dialog, R.id.tvRequiredVersion))
    }

    @Test
    fun downloadShowsProgressThenInstallsAndSecondPressReinstalls() {
        val dialog = signInToDialog()
        val intent = downloadToInstaller(dialog)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content://com.yg.by9wingbot.fileprovider/updates/app-update.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals(100, dialog.view<ProgressBar>(R.id.pbDownload).progress)
        // Both sides of the detail round 300,000 bytes to 0.3 MB.
        assertEquals("0.3 MB / 0.3 MB", text(dialog, R.id.tvProgressDetail))
        assertArrayEquals(File(data, "download/app.apk").readBytes(), File(updates, "app-update.apk").readBytes())

        // With the served file gone, a second press still opens the installer at once with the
        // same URI, so it must reuse the saved app-update.apk rather than download again.
        File(data, "download/app.apk").delete()
        dialog.view<View>(R.id.btnDownloadInstall).performClick()
        assertEquals(intent.data, shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun failedDownloadShowsErrorAndTryAgain() {
        File(data, "download/app.apk").delete()
        val dialog = signInToDialog()
        dialog.view<View>(R.id.btnDownloadInstall).performClick()
        waitUntil { dialog.view<View>(R.id.tvDialogError).visibility == View.VISIBLE }
        assertEquals("ดาวน์โหลดไม่สำเร็จ: HTTP 404", text(dialog, R.id.tvDialogError))
        assertEquals("ลองใหม่อีกครั้ง", text(dialog, R.id.btnDownloadInstall))
        assertTrue(dialog.view<View>(R.id.btnDownloadInstall).isEnabled)
        // The folder may still exist after downloadApk's mkdirs, but it must hold neither a .part
        // file nor an APK.
        assertTrue(updates.listFiles().isNullOrEmpty())
    }

    @Test
    fun dismissClosesDialogAndRemovesPartialDownload() {
        val dialog = signInToDialog()
        File(updates, "app-update.apk.part").apply { parentFile!!.mkdirs() }.writeText("partial")
        // The hand-made .part file marks an interrupted download; dismiss must remove the whole
        // update folder, not just that file.
        dialog.view<View>(R.id.btnDismiss).performClick()
        assertFalse((ShadowDialog.getLatestDialog() as Dialog).isShowing)
        assertFalse(updates.exists())
    }

    @Test
    fun returnFromInstallerRemovesUpdateFilesAfterDelay() {
        downloadToInstaller(signInToDialog())
        controller.pause().resume()
        // Cleanup after returning from the installer is delayed: the APK is still present after
        // 2,400 ms and gone 100 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertTrue(File(updates, "app-update.apk").exists())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(updates.exists())
    }
}
