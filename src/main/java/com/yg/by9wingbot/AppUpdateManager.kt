/*
 * Downloads an update APK into the cache folder on a worker thread and opens it in the system
 * installer through a FileProvider content URI. downloadApk posts progress, the finished file or
 * an error message to the main looper. installApk takes that finished file. cleanUpdateFiles
 * deletes the folder along with any partial or finished download.
 */
package com.yg.by9wingbot

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object AppUpdateManager {

    private const val APK_MIME = "application/vnd.android.package-archive"

    // The folder that res/xml/file_paths.xml shares through the FileProvider
    private fun updateDir(context: Context) = File(context.cacheDir, "updates")

    fun downloadApk(
        context: Context,
        url: String,
        onProgress: (Int, Long, Long) -> Unit,
        onDone: (File) -> Unit,
        onError: (String) -> Unit
    ) {
        val dir = updateDir(context)
        val handler = Handler(Looper.getMainLooper())
        thread(name = "9WING-ApkDownload") {
            // The download goes to a .part file, renamed only once every byte has arrived
            val part = File(dir, "app-update.apk.part")
            val apk = File(dir, "app-update.apk")
            try {
                dir.mkdirs()
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 10000
                conn.readTimeout = 30000
                val httpCode = conn.responseCode
                if (httpCode !in 200..299) {
                    conn.disconnect()
                    throw IllegalStateException("HTTP $httpCode")
                }
                val total = conn.contentLengthLong
                var downloaded = 0L
                // -2 never equals a computed percent, so the first chunk is always reported. For a
                // 300,000-byte file and a first 65,536-byte read, that first report is 6,553,600 /
                // 300,000 = 21.
                var lastPercent = -2
                conn.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // -1 when the size is unknown; a known size reports each new percent once
                            val percent = if (total > 0) (downloaded * 100 / total).toInt() else -1
                            if (percent < 0 || percent != lastPercent) {
                                lastPercent = percent
                                // The posted lambda runs later on the main thread, so it gets a
                                // copy. Capturing downloaded itself would show whatever count the
                                // loop had reached by then.
                                val soFar = downloaded
                                handler.post { onProgress(percent, soFar, total) }
                            }
                        }
                    }
                }
                conn.disconnect()
                // Only a known size can be checked. A chunked answer of unknown size is accepted
                // however many bytes arrived.
                if (total > 0 && downloaded != total) throw IllegalStateException("ได้รับไฟล์ไม่ครบ ($downloaded / $total)")
                if (!part.renameTo(apk)) throw IllegalStateException("บันทึกไฟล์ไม่สำเร็จ")
                handler.post { onDone(apk) }
            } catch (e: Exception) {
                // Only the .part file is removed here; an app-update.apk from an earlier download
                // stays.
                part.delete()
                handler.post { onError("ดาวน์โหลดไม่สำเร็จ: ${e.message ?: e.javaClass.simpleName}") }
            }
        }
    }

    fun installApk(context: Context, file: File) {
        // The authority must name this package's provider, and the file must lie under a root the
        // provider shares; otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, APK_MIME)
            // The read grant lets the installer open the content URI, and NEW_TASK lets a
            // non-Activity context start it.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun cleanUpdateFiles(context: Context) {
        updateDir(context).deleteRecursively()
    }
}
