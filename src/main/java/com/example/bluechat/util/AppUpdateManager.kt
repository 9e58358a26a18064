/*
 * Checks a backend version endpoint and, when the remote build is newer, offers to download and
 * install it. checkUpdate fetches and parses the JSON on an IO coroutine, then moves to the main
 * thread to show the dialog. The dialog's confirm button calls startDownload, which queues the APK
 * with the system DownloadManager and registers a one-shot completion receiver that hands the file
 * to installApk. startDownload and installApk share one file name in the app's external Downloads
 * directory, so installApk only finds the APK once the download has finished. If queuing fails,
 * the URL is opened in a browser instead.
 */
package com.example.bluechat.util

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.example.bluechat.Config
import com.google.gson.JsonParser

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateManager {

    private const val TAG = "AppUpdateManager"
    /**
     * One client serves every check; both timeouts are 10 seconds, so a stalled backend ends the
     * check within that bound and the catch logs it.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun checkUpdate(activity: Activity) {
        // Runs the blocking execute call off the main thread; any exception, including a malformed
        // JSON body, is caught and logged, so a failed check shows nothing to the user.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Trimming the trailing slash keeps the joined path single-slashed, e.g. a base
                // ending in '/' still yields base plus '/api/version'.
                val baseUrl = Config.BLUECHAT_BACKEND_BASE_URL.trimEnd('/')
                if (baseUrl.isBlank()) {
                    Log.w(TAG, "BLUECHAT_BACKEND_BASE_URL is empty, skip update check")
                    return@launch
                }

                val request = Request.Builder()
                    .url("$baseUrl/api/version")
                    .get()
                    .build()

                val response = client.newCall(request).execute()
                if (!response.isSuccessful) {
                    Log.w(TAG, "Version check failed: ${response.code}")
                    // Closed explicitly because the early return skips reading the body, which
                    // would otherwise release the response.
                    response.close()
                    return@launch
                }

                val body = response.body?.string() ?: return@launch
                val json = JsonParser.parseString(body).asJsonObject

                // versionCode and downloadUrl are required, and if either is missing the check
                // ends silently; the other fields fall back to blank or false.
                val remoteVersionCode = json.get("versionCode")?.asInt ?: return@launch
                val remoteVersionName = json.get("versionName")?.asString ?: ""
                val forceUpdate = json.get("forceUpdate")?.asBoolean ?: false
                val downloadUrl = json.get("downloadUrl")?.asString ?: return@launch
                val changelog = json.get("changelog")?.asString ?: ""

                val localVersionCode = 123
                Log.i(TAG, "Version check: local=$localVersionCode remote=$remoteVersionCode")

                // Only a strictly greater remote code prompts: against the local 123, a remote 124
                // shows the dialog and a remote 123 does not.
                if (remoteVersionCode > localVersionCode) {
                    // The dialog must be built and shown on the main thread.
                    withContext(Dispatchers.Main) {
                        showUpdateDialog(activity, remoteVersionName, changelog, downloadUrl, forceUpdate)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Update check error", e)
            }
        }
    }

    private fun showUpdateDialog(
        activity: Activity,
        versionName: String,
        changelog: String,
        downloadUrl: String,
        forceUpdate: Boolean
    ) {
        // The activity may have closed while the request ran; showing a dialog on it then would
        // fail, so the prompt is dropped.
        if (activity.isFinishing || activity.isDestroyed) return

        val builder = AlertDialog.Builder(activity)
            .setTitle("发现新版本 $versionName")
            .setMessage(if (changelog.isBlank()) "有新版本可用，建议更新" else changelog)
            .setPositiveButton("立即更新") { _, _ ->
                startDownload(activity, downloadUrl, versionName)
            }

        // A forced update gets no dismiss button and can't be cancelled with back or an outside
        // tap, leaving the update button as the only way out.
        if (forceUpdate) {
            builder.setCancelable(false)
        } else {
            builder.setNegativeButton("稍后再说", null)
        }

        builder.show()
    }

    private fun startDownload(context: Context, url: String, versionName: String) {
        try {
            // Clean old APK
            val oldApk = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "猎鹰_update.apk")
            // Deleted first so installApk, which checks the same path, can't pick up a file left
            // by an earlier download.
            if (oldApk.exists()) oldApk.delete()

            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val request = DownloadManager.Request(Uri.parse(url))
                .setTitle("猎鹰 $versionName")
                .setDescription("正在下载更新...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "猎鹰_update.apk")

            // The returned id is what the receiver matches, because the completion broadcast can
            // also arrive for other downloads.
            val downloadId = dm.enqueue(request)
            Log.i(TAG, "Download started: id=$downloadId url=$url")

            // Listen for completion on the application context, so the receiver never holds the
            // activity.
            val appContext = context.applicationContext
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context?, intent: Intent?) {
                    if (intent == null) return
                    val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                    // Unregistering before installing makes the receiver act once; broadcasts
                    // carrying other ids are ignored and keep it registered.
                    if (id == downloadId) {
                        appContext.unregisterReceiver(this)
                        installApk(appContext)
                    }
                }
            }
            appContext.registerReceiver(
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    Context.RECEIVER_EXPORTED else 0
            )
        } catch (e: Exception) {
            // Any failure while queuing, such as a URL the DownloadManager rejects, falls back to
            // letting a browser fetch the APK.
            Log.e(TAG, "Download failed", e)
            // Fallback: open in browser
            openInBrowser(context, url)
        }
    }

    private fun installApk(context: Context) {
        try {
            val apkFile = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "猎鹰_update.apk")
            // A zero-length file is treated like a missing one, so an incomplete download doesn't
            // launch the installer.
            if (!apkFile.exists() || apkFile.length() <= 0) {
                Log.e(TAG, "APK file not found or empty")
                return
            }

            // The authority must match a FileProvider registered as packageName.fileprovider;
            // otherwise this throws and the catch logs it.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile
            )

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the package installer open the content URI, and NEW_TASK is
                // needed because the caller passes the application context, not an activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Install APK failed", e)
        }
    }

    private fun openInBrowser(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets the browser start from a context that may not be an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Open browser failed", e)
        }
    }
}
