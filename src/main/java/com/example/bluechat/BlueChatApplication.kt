package com.example.bluechat

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import com.example.bluechat.service.BackendAuthHeaders
import com.example.bluechat.util.AvatarCache
import com.example.bluechat.util.FileUploadManager
import io.openim.android.sdk.listener.OnBase
import java.lang.reflect.Method
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class BlueChatApplication : Application() {

    private suspend fun uploadRepairedAvatar(prefs: SharedPreferences, userId: String, userManager: Any) {
        // Checks the per-user key first, then the shared key.
        val localPath = prefs.getString("avatar_path_$userId", null)?.trim()
            ?: prefs.getString("avatar_path", null)?.trim()
        val localFile = localPath?.removePrefix("file://")?.let { java.io.File(it) }
            ?.takeIf { it.exists() && it.length() > 0 }

        if (localFile == null) {
            Log.w("BlueChatApp", "repairCorruptedFaceUrl: no local file to re-upload, clearing corrupted faceURL")
            // Marks the repair done so later logins don't retry it when there is nothing to
            // upload.
            prefs.edit().putBoolean("avatar_repair_done_$userId", true).apply()
            return
        }

        Log.i("BlueChatApp", "repairCorruptedFaceUrl: re-uploading ${localFile.absolutePath}")
        val contentType = FileUploadManager.getContentType(localFile)
        val url = FileUploadManager.uploadFileSync(applicationContext, localFile, contentType)
            ?: FileUploadManager.uploadFileSimple(applicationContext, localFile, contentType)

        // Only an absolute http(s) URL is accepted. Blank or relative results count as failure.
        if (url.isNullOrBlank() || !(url.startsWith("http://") || url.startsWith("https://"))) {
            // Returns without setting the done flag, so the repair runs again on the next login.
            Log.w("BlueChatApp", "repairCorruptedFaceUrl: re-upload failed, will retry next login")
            return
        }

        Log.i("BlueChatApp", "repairCorruptedFaceUrl: re-uploaded successfully: $url")

        // 更新缓存和偏好
        AvatarCache.put(userId, url)
        // The path key is overwritten with the remote URL as well.
        prefs.edit()
            .putString("avatar_url_$userId", url)
            .putString("avatar_path_$userId", url)
            .putBoolean("avatar_repair_done_$userId", true)
            .apply()

        // 同步更新到 OpenIM
        withContext(Dispatchers.Main) {
            runCatching {
                // Prefer a "self info" updater, fall back to a "user info" updater; both must take an OnBase callback
                val method: Method? = userManager.javaClass.methods.firstOrNull { m ->
                    val name = m.name.lowercase(Locale.ROOT)
                    (name.contains("set") || name.contains("update") || name.contains("modify")) &&
                            name.contains("self") && name.contains("info") &&
                            m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
                } ?: userManager.javaClass.methods.firstOrNull { m ->
                    val name = m.name.lowercase(Locale.ROOT)
                    (name.contains("set") || name.contains("update") || name.contains("modify")) &&
                            name.contains("user") && name.contains("info") &&
                            m.parameterTypes.any { OnBase::class.java.isAssignableFrom(it) }
                }
                if (method == null) return@runCatching

                val paramTypes = method.parameterTypes
                val values = arrayOfNulls<Any>(paramTypes.size)
                val callbackIndex = paramTypes.indexOfFirst { OnBase::class.java.isAssignableFrom(it) }

                // The method was picked for having an OnBase parameter, so callbackIndex is never
                // -1 here. The coerce only keeps the index in range.
                values[callbackIndex.coerceAtLeast(0)] = object : OnBase<Any> {
                    override fun onError(code: Int, error: String?) {
                        Log.e("BlueChatApp", "repairCorruptedFaceUrl: update failed: $code $error")
                    }
                    override fun onSuccess(data: Any?) {
                        Log.i("BlueChatApp", "repairCorruptedFaceUrl: OpenIM faceURL updated successfully")
                    }
                }

                // The user-info argument is the first parameter that is not the callback, a String
                // or an Int. With none, the call goes ahead without it.
                val infoIndex = paramTypes.indices.firstOrNull { i ->
                    paramTypes[i] != paramTypes[callbackIndex.coerceAtLeast(0)] &&
                            !OnBase::class.java.isAssignableFrom(paramTypes[i]) &&
                            paramTypes[i] != String::class.java &&
                            paramTypes[i] != Int::class.javaPrimitiveType && paramTypes[i] != Int::class.javaObjectType
                }
                if (infoIndex != null) {
                    // The type needs a public no-arg constructor. If it throws, runCatching logs
                    // the error and the update is skipped.
                    val userInfo = paramTypes[infoIndex].getDeclaredConstructor().newInstance()
                    // Each spelling is attempted because the field name depends on the SDK's info
                    // class. Only the names that class has can take effect.
                    setAnyProperty(userInfo, "userID", userId)
                    setAnyProperty(userInfo, "faceURL", url)
                    setAnyProperty(userInfo, "faceUrl", url)
                    setAnyProperty(userInfo, "avatar", url)
                    values[infoIndex] = userInfo
                }
                // Unfilled slots get zero-like defaults ("", 0, 0L, false). Other reference types
                // stay null.
                paramTypes.indices.forEach { i ->
                    if (values[i] == null) values[i] = when (paramTypes[i]) {
                        String::class.java -> ""
                        Int::class.javaPrimitiveType, Int::class.javaObjectType -> 0
                        Long::class.javaPrimitiveType, Long::class.javaObjectType -> 0L
                        Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> false
                        else -> null
                    }
                }
                method.invoke(userManager, *values)
            }.onFailure { Log.e("BlueChatApp", "repairCorruptedFaceUrl: update invoke failed", it) }
        }
    }

    fun requestSessionRecovery(reason: String) {
        updateOpenImState { it.copy("reauthenticating", reason) }
    }

    private suspend fun sendHeartbeat(userId: String, backendUrl: String) {
        runCatching {
            val json = JSONObject().put("userId", userId).toString()
            val request = BackendAuthHeaders.apply(
                Request.Builder()
                    .url("$backendUrl/api/user/heartbeat")
                    .post(
                        json.toRequestBody(
                            "application/json; charset=utf-8".toMediaType()
                        )
                    )
            ).build()

            // execute() blocks the calling thread. The body is unused, and the response is closed
            // to release the connection.
            val response = OkHttpClient().newCall(request).execute()
            response.close()
        }.onFailure {
            // Errors are only logged, never rethrown.
            Log.e("BlueChatApp", "心跳上报失败", it)
        }
    }

    private suspend fun sendLoginReport(userId: String, backendUrl: String) {
        runCatching {
            val json = JSONObject().put("userId", userId).toString()
            val request = BackendAuthHeaders.apply(
                Request.Builder()
                    .url("$backendUrl/api/user/login-report")
                    .post(
                        json.toRequestBody(
                            "application/json; charset=utf-8".toMediaType()
                        )
                    )
            ).build()
            val response = OkHttpClient().newCall(request).execute()
            response.close()
            Log.d("BlueChatApp", "登录上报成功: $userId")
        }.onFailure {
            Log.e("BlueChatApp", "登录上报失败", it)
        }
    }
}
