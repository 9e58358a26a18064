/*
 * Asks the backend's version endpoint for the latest version and reports the outcome on the main
 * thread. A blank base URL or any thrown exception ends in a toast, while a parsed version code
 * goes to showUpdateResult.
 */
package com.example.bluechat.ui.main

import androidx.fragment.app.FragmentActivity
import com.example.bluechat.Config
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

internal suspend fun checkForUpdateTask(fragment: MeFragment, activity: FragmentActivity) {
    try {
        // Trimming trailing slashes keeps exactly one slash before api/version when the paths are
        // joined.
        val baseUrl = Config.BLUECHAT_BACKEND_BASE_URL.trimEnd('/')
        if (baseUrl.isBlank()) {
            withContext(Dispatchers.Main) { showServerNotConfiguredToast(activity) }
            return
        }

        val req = Request.Builder()
            .url("$baseUrl/api/version")
            .get()
            .build()

        // execute() blocks until the response arrives, so callers must run this off the main
        // thread.
        val resp = OkHttpClient().newCall(req).execute()
        val text = resp.body?.string() ?: return
        val obj = JsonParser.parseString(text).asJsonObject

        // A missing body, versionCode or downloadUrl returns without showing any toast.
        val remoteVersionCode = obj.get("versionCode")?.asInt ?: return
        val remoteVersionName = obj.get("versionName")?.asString
        val downloadUrl = obj.get("downloadUrl")?.asString ?: return
        val changelog = obj.get("changelog")?.asString

        // 将结果传递到主线程
        withContext(Dispatchers.Main) {
            showUpdateResult(fragment, activity, remoteVersionCode, 123)
        }
    } catch (e: Exception) {
        // 异常兜底
        withContext(Dispatchers.Main) {
            showUpdateCheckFailed(fragment, activity)
        }
    }
}
