/*
 * Drives a login screen that signs the user in, keeps the session alive with a periodic heartbeat,
 * and then checks whether a newer build must be installed. A successful login starts the heartbeat
 * and runs a background version check, which posts back to the main thread to show a
 * non-cancelable dialog. In that dialog the user can download and install the package or just
 * continue. Downloaded update files are removed at startup, when the dialog is closed, and shortly
 * after the user returns from the installer; the hasLaunchedInstaller flag links the install step
 * to that last cleanup in onResume.
 */
package com.yg.by9wingbot

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import com.yg.by9wingbot.databinding.ActivityMainBinding
import com.yg.by9wingbot.databinding.DialogUpdateAlertBinding
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Holds all UI state for one login session; downloadedApkFile, hasLaunchedInstaller and
 * heartbeatRunnable are shared between button callbacks, lifecycle methods and posted runnables.
 */
class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Bound to the main looper so work started on the version-check thread, and the heartbeat
     * loop, can run code that touches views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The identity of this reference marks the live heartbeat loop; a callback whose runnable no
     * longer matches it stops rescheduling.
     */
    private var heartbeatRunnable: Runnable? = null
    /**
     * Kept after a finished download so a second click on the install button reopens the installer
     * instead of downloading again.
     */
    private var downloadedApkFile: File? = null
    /**
     * Set right before the installer is opened and read once in onResume, so cleanup runs only
     * when the user comes back from an install attempt.
     */
    private var hasLaunchedInstaller = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 1. ล้างไฟล์อัปเดต APK ทิ้งอัตโนมัติทันที
        AppUpdateManager.cleanUpdateFiles(this)

        // 2. เตรียม UI ปุ่มเข้าสู่ระบบ
        setupUI()
        // Only fills in the username field; the password is never restored.
        checkSavedSession()
    }

    override fun onResume() {
        super.onResume()
        // 3. เมื่อระบบติดตั้งเสร็จสิ้น กลับมายัง 9WING หน้าแอล็อกอินทันที ให้ทำการสั่งล้างไฟล์ APK ทิ้ง (หลังจาก 2.5 วินาที)
        if (hasLaunchedInstaller) {
            hasLaunchedInstaller = false
            // The 2500 ms delay runs cleanup a little after the screen is visible again instead of
            // inside onResume itself.
            mainHandler.postDelayed({
                AppUpdateManager.cleanUpdateFiles(this@MainActivity)
            }, 2500L)
        }
    }

    private fun setupUI() {
        binding.btnSubmit.setOnClickListener { performLogin() }
    }

    private fun checkSavedSession() {
        if (AccountAuthManager.hasSavedSession(this)) {
            val savedUser = AccountAuthManager.getSavedUsername(this)
            if (savedUser.isNotBlank()) {
                binding.etUsername.setText(savedUser)
            }
        }
    }

    /**
     * Disabling the button while loading blocks a second login request until the callback calls
     * setLoading(false).
     */
    private fun setLoading(loading: Boolean) {
        binding.btnSubmit.isEnabled = !loading
        binding.pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnSubmit.text = if (loading) "กำลังเข้าสู่ระบบ..." else "เข้าสู่ระบบ"
    }

    private fun showAlert(msg: String) {
        binding.tvStatusAlert.text = msg
        binding.tvStatusAlert.visibility = View.VISIBLE
    }

    private fun performLogin() {
        val username = binding.etUsername.text.toString().trim()
        val password = binding.etPassword.text.toString()
        // The username is trimmed but the password is not, so spaces inside a password are kept
        // and sent as typed.
        if (username.isBlank() || password.isBlank()) {
            showAlert("กรุณากรอก Username และ Password ให้ครบถ้วน")
            return
        }

        // Hides any earlier error so a stale message is not shown during the new attempt.
        binding.tvStatusAlert.visibility = View.GONE
        setLoading(true)

        AccountAuthManager.loginAsync(this, username, password) { result ->
            // หยุดหมุน loading ทันที เพื่อให้วงกลมหมุนหายไป ทั้งในกรณีล็อกอินสำเร็จ หรือโควตาไม่พอ
            setLoading(false)

            // These server codes follow the same path as a successful login: toast, heartbeat and
            // version check.
            val quotaLimitCodes = setOf("DAILY_LOGIN_LIMIT_REACHED", "OLD_DEVICE_LOGOUT_REQUIRED", "DEVICE_TRANSFERRED")
            if (result.ok || result.code in quotaLimitCodes) {
                // ผ่านสิทธิ์ล็อกอิน หรือโดนเตะเครื่องลงเพราะใช้สิทธิ์เกินรอบ (แสดงแจ้งเตือนและเด้งไปตรวจสอบสถานะอัปเดต)
                Toast.makeText(this, "เข้าสู่ระบบสำเร็จ: $username", Toast.LENGTH_SHORT).show()
                startHeartbeat()
                checkAppVersionAfterLogin(username)
            } else {
                // อื่น ๆ ทั่วไป เช่น พิมพ์รหัสผ่านผิด User ไม่ถูกต้อง
                val errorMsg = result.message.ifBlank { "รหัสผ่านหรือชื่อผู้ใช้ไม่ถูกต้อง (${result.code})" }
                showAlert(errorMsg)
            }
        }
    }

    private fun checkAppVersionAfterLogin(username: String) {
        // The request runs off the main thread because Android throws NetworkOnMainThreadException
        // for network calls made on it.
        thread(name = "9WING-VersionChecker") {
            // These defaults survive any failure, so a timeout, a non-2xx reply or malformed JSON
            // still yields a dialog that compares against 247.
            var requiredCode = 247
            var requiredName = "9WING.PRO V2"
            var fetchSuccess = false
            var conn: HttpURLConnection? = null

            try {
                conn = URL("${AuthServerConfig.UPDATE_BASE_URL}/app-version.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "9WING-Android-Checker/1.0")

                val responseCode = conn.responseCode
                // Only 2xx responses are parsed; optInt and optString fall back to the defaults
                // when a key is missing or the wrong type.
                if (responseCode in 200..299) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(body)

                    // รับค่ารุ่นอัปเดตจากเซิร์ฟเวอร์ 9WING อย่างแข็งง โดยมี Fallback กันพลาดไว้เสมอ
                    requiredCode = json.optInt("requiredVersionCode", 247)
                    requiredName = json.optString("requiredVersionName", "9WING.PRO V2")
                    fetchSuccess = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on success and on exception alike, so the connection is released on every
                // path.
                conn?.disconnect()
            }

            // The dialog must be built on the UI thread, so the result is handed to the main
            // looper.
            mainHandler.post {
                // รุ่นปัจจุบันของแอปนี้
                showThemedVersionAlertModal(username, BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, requiredCode, requiredName, fetchSuccess)
            }
        }
    }

    private fun showThemedVersionAlertModal(
        username: String,
        currentCode: Int,
        currentName: String,
        requiredCode: Int,
        requiredName: String,
        fetchSuccess: Boolean
    ) {
        // For example, current 246 and required 247 gives true and shows the download branch; 247
        // against 247 gives false and shows the up-to-date branch.
        val hasUpdate = currentCode < requiredCode
        val dialog = Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        val dialogBinding = DialogUpdateAlertBinding.inflate(layoutInflater)
        dialog.setContentView(dialogBinding.root)
        // Back presses and outside taps do nothing, so the dialog closes only through its buttons.
        dialog.setCancelable(false)

        // อัดข้อมูลสด ๆ ให้กับมอดัล
        dialogBinding.tvDialogUserWelcome.text = "ยินดีต้อนรับ: $username"
        dialogBinding.tvCurrentVersion.text = currentName
        dialogBinding.tvCurrentCode.text = "Code: $currentCode"
        dialogBinding.tvRequiredVersion.text = requiredName
        dialogBinding.tvRequiredCode.text = "Code: $requiredCode"

        if (hasUpdate) {
            // [สถานะที่ 1] เวอร์ชันปัจจุบันต่ำกว่า -> ให้ใช้สิทธิ์ดาวน์โหลดอัปเดต
            dialogBinding.tvDialogTitle.text = "ตรวจพบเวอร์ชันใหม่ !"
            dialogBinding.btnDownloadInstall.text = "ดาวน์โหลดและติดตั้ง APK"
            dialogBinding.btnDismiss.text = "ปิด"

            dialogBinding.btnDownloadInstall.setOnClickListener {
                val savedFile = downloadedApkFile
                // หากมีไฟล์ค้างอยู่วางแผนติดตั้งแล้ว กดปุ่มย้ำได้ทันที
                if (savedFile != null && savedFile.exists()) {
                    hasLaunchedInstaller = true
                    AppUpdateManager.installApk(this, savedFile)
                } else {
                    // ยังไม่ดาวน์โหลด ให้เริ่มวิ่งดึง APK มาเก็บในไบต์ข้อมูลภายใน
                    dialogBinding.tvDialogError.visibility = View.GONE
                    dialogBinding.llProgressContainer.visibility = View.VISIBLE
                    // Kept disabled until the success or error callback runs, so overlapping
                    // downloads cannot be started.
                    dialogBinding.btnDownloadInstall.isEnabled = false
                    dialogBinding.btnDownloadInstall.text = "กำลังดาวน์โหลดตัวติดตั้ง..."
                    dialogBinding.pbDownload.progress = 0

                    AppUpdateManager.downloadApk(
                        this,
                        "${AuthServerConfig.UPDATE_BASE_URL}/download/app.apk",
                        { progress, downloaded, total ->
                            if (progress >= 0) {
                                dialogBinding.pbDownload.isIndeterminate = false
                                dialogBinding.pbDownload.progress = progress
                                dialogBinding.tvProgressStatus.text = "กำลังดาวน์โหลดตัวติดตั้ง... ($progress%)"
                            } else {
                                dialogBinding.pbDownload.isIndeterminate = true
                                dialogBinding.tvProgressStatus.text = "กำลังดาวน์โหลดตัวติดตั้ง..."
                            }
                            // Bytes become MB; for example 5,242,880 downloaded of 10,485,760
                            // total shows "5.0 MB / 10.0 MB". When total is 0 or less, only "5.0
                            // MB" is shown.
                            val mbDownloaded = downloaded / (1024f * 1024f)
                            val mbTotal = if (total > 0) total / (1024f * 1024f) else 0f
                            if (mbTotal > 0) {
                                dialogBinding.tvProgressDetail.text = String.format("%.1f MB / %.1f MB", mbDownloaded, mbTotal)
                            } else {
                                dialogBinding.tvProgressDetail.text = String.format("%.1f MB", mbDownloaded)
                            }
                        },
                        { apkFile ->
                            downloadedApkFile = apkFile
                            dialogBinding.pbDownload.isIndeterminate = false
                            dialogBinding.pbDownload.progress = 100
                            dialogBinding.tvProgressStatus.text = "ดาวน์โหลดเสร็จสมบูรณ์! พร้อมติดตั้ง"
                            dialogBinding.btnDownloadInstall.isEnabled = true
                            dialogBinding.btnDownloadInstall.text = "เปิดติดตั้ง APK ทันที"
                            // Set before launching so the next onResume schedules cleanup of this
                            // file.
                            hasLaunchedInstaller = true
                            AppUpdateManager.installApk(this, apkFile)
                        },
                        { errMessage ->
                            dialogBinding.btnDownloadInstall.isEnabled = true
                            dialogBinding.btnDownloadInstall.text = "ลองใหม่อีกครั้ง"
                            dialogBinding.tvDialogError.text = errMessage
                            dialogBinding.tvDialogError.visibility = View.VISIBLE
                        }
                    )
                }
            }

            // Cleanup on dismiss removes a finished or partial download the user chose not to
            // install.
            dialogBinding.btnDismiss.setOnClickListener {
                dialog.dismiss()
                // ล้างไฟล์ขยะที่อาจจะเริ่มดาวน์โหลดไปครึ่งเดียวทิ้ง
                AppUpdateManager.cleanUpdateFiles(this)
            }
        } else {
            // [สถานะที่ 2] เวอร์ชันตรง หรือ เกิน -> แจ้งว่าเวอร์ชันสูดสุดแล้ว และอนุญาตเข้าแอปได้เลย
            dialogBinding.tvDialogTitle.text = "เวอร์ชันของคุณล่าสุดแล้ว"
            dialogBinding.tvUpdateNotice.text = "• คุณกำลังใช้งานแอปพลิเคชันเวอร์ชันล่าสุด ($currentName)\n" +
                                                "• ระบบพร้อมใช้งานอย่างสมบูรณ์แบบ"
            dialogBinding.btnDownloadInstall.text = "เข้าใช้งานทันที"
            // With no update needed, the only way out is the continue button, which just closes
            // the dialog.
            dialogBinding.btnDismiss.visibility = View.GONE

            dialogBinding.btnDownloadInstall.setOnClickListener {
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * The first tick comes 30 s after login, and each later tick is scheduled only after the
     * previous heartbeat response arrives. The loop ends quietly once no saved session remains.
     */
    private fun startHeartbeat() {
        // Cancels any earlier loop so a repeated login does not run two heartbeats at once.
        stopHeartbeat()
        heartbeatRunnable = object : Runnable {
            override fun run() {
                if (AccountAuthManager.hasSavedSession(this@MainActivity)) {
                    AccountAuthManager.heartbeatAsync(this@MainActivity) { _ ->
                        // A loop stopped or replaced while this request was pending ends here.
                        if (heartbeatRunnable === this) mainHandler.postDelayed(this, 30_000L)
                    }
                }
            }
        }
        mainHandler.postDelayed(heartbeatRunnable!!, 30_000L)
    }

    /**
     * removeCallbacks drops a queued tick, and clearing the field makes any in-flight response
     * fail the identity check and stop.
     */
    private fun stopHeartbeat() {
        heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    /**
     * Stops the loop so no tick is queued against a destroyed activity.
     */
    override fun onDestroy() {
        stopHeartbeat()
        super.onDestroy()
    }
}
