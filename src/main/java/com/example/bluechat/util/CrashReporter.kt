/*
 * Saves each uncaught Java exception as one JSON file in app-private storage and uploads that file
 * to the backend on a later call to install. install wraps the default uncaught-exception handler
 * once per process. Every call to install also launches an IO coroutine that posts any pending
 * file and deletes it only on an HTTP success. recordAction and recordScreen keep the last action
 * and screen in volatile fields, so the handler can include them whichever thread crashes. A new
 * crash overwrites the file, so only the latest unsent crash is kept.
 */
package com.example.bluechat.util

import android.content.Context
import android.os.Build
import android.os.Process
import android.util.Log
import com.example.bluechat.Config
import com.example.bluechat.service.BackendAuthHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object CrashReporter {
    private const val TAG = "CrashReporter"
    private const val PENDING_FILE = "pending_java_crash.json"
    private const val MAX_STACK_LENGTH = 64_000

    /**
     * compareAndSet lets only the first install call wrap the handler, even under concurrent or
     * repeated calls, so the handler never wraps itself.
     */
    private val installed = AtomicBoolean(false)
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var lastAction: String = "app_start"
    @Volatile private var currentScreen: String = ""

    fun install(context: Context) {
        val appContext = context.applicationContext
        if (installed.compareAndSet(false, true)) {
            val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
            // Persisting runs first and any failure is only logged, so the previous handler is
            // still invoked. With no previous handler the process is killed rather than left
            // running.
            Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
                runCatching { persistCrash(appContext, thread, throwable) }
                    .onFailure { Log.e(TAG, "persist crash failed", it) }
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable)
                } else {
                    Process.killProcess(Process.myPid())
                }
            }
        }
        // The upload is attempted on every install call, including calls after the handler is
        // already set.
        uploadPendingAsync(appContext)
    }

    fun recordAction(action: String) {
        // Long values are truncated. For example, a 200-character action keeps its first 160
        // characters.
        lastAction = action.take(160)
    }

    fun recordScreen(screen: String) {
        currentScreen = screen.take(120)
    }

    private fun persistCrash(context: Context, thread: Thread, throwable: Throwable) {
        val prefs = context.getSharedPreferences("user_session", Context.MODE_PRIVATE)
        val userId = prefs.getString("saved_user_id", "")?.trim().orEmpty()
        val payload = JSONObject()
            .put("occurredAtMs", System.currentTimeMillis())
            .put("userId", userId)
            .put("versionName", "3.9.4")
            .put("versionCode", 123)
            .put("manufacturer", Build.MANUFACTURER.orEmpty())
            .put("model", Build.MODEL.orEmpty())
            .put("androidVersion", Build.VERSION.RELEASE.orEmpty())
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("threadName", thread.name.orEmpty())
            .put("exceptionClass", throwable.javaClass.name)
            .put("exceptionMessage", (throwable.message ?: "").take(1000))
            .put("stackTrace", Log.getStackTraceString(throwable).take(MAX_STACK_LENGTH))
            .put("screen", currentScreen)
            .put("lastAction", lastAction)
        // writeText runs synchronously on the crashing thread and replaces the whole file, before
        // the process ends.
        File(context.filesDir, PENDING_FILE).writeText(payload.toString())
    }

    private fun uploadPendingAsync(context: Context) {
        ioScope.launch {
            val file = File(context.filesDir, PENDING_FILE)
            if (!file.isFile) return@launch
            val baseUrl = Config.BLUECHAT_BACKEND_BASE_URL.trimEnd('/')
            // With a blank base URL the upload is skipped and the file stays for a later attempt.
            if (baseUrl.isBlank()) return@launch
            val json = runCatching { file.readText() }.getOrNull().orEmpty()
            if (json.isBlank()) return@launch
            val request = Request.Builder()
                .url("$baseUrl/api/client-crashes")
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .let(BackendAuthHeaders::apply)
                .build()
            // A new client with short timeouts is built for each upload.
            val client = OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .build()
            runCatching {
                client.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        // Only a successful response removes the file. HTTP errors and thrown
                        // exceptions leave it in place for the next install.
                        file.delete()
                        Log.i(TAG, "pending crash uploaded")
                    } else {
                        Log.w(TAG, "crash upload failed: http ${response.code}")
                    }
                }
            }.onFailure { Log.w(TAG, "crash upload failed", it) }
        }
    }
}
