/*
 * Keeps a user profile in step between the local "profile_cache" SharedPreferences and the
 * backend, using asynchronous OkHttp calls. On login, syncOnLogin calls getProfile; a returned
 * profile is written locally by syncProfileToLocal, and otherwise uploadLocalProfile rebuilds a
 * profile from preferences and posts it through saveProfile. When the backend base URL is blank,
 * both network methods skip the request and report success. All requests share one lazily built
 * client and one Gson, and OkHttp runs callbacks on its background threads, not the main thread.
 */
package com.example.bluechat.service

import android.content.Context
import android.util.Log
import com.example.bluechat.Config
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * 个人资料后端同步服务
 *
 * 将个人资料同步到 BlueChat 后端，
 * 登录时从后端拉取，优先使用后端数据。
 */
object ProfileBackendService {

    private const val TAG = "ProfileBackendService"

    /**
     * Built on the first network call and reused for every request afterwards.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val gson = Gson()

    /**
     * A blank base URL turns the backend off, and callers then get a success result without any
     * request being sent.
     */
    fun isBackendAvailable(): Boolean = Config.BLUECHAT_BACKEND_BASE_URL.isNotBlank()

    /**
     * 将个人资料保存到后端
     */
    fun saveProfile(
        profile: UserProfile,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // With no backend, the save counts as done, so callers such as syncOnLogin still finish
        // with true.
        if (!isBackendAvailable()) {
            callback?.invoke(true)
            return
        }

        val url = "${Config.BLUECHAT_BACKEND_BASE_URL}/api/profile"
        // Gson serializes every field, including updatedAt, and leaves out null fields under its
        // default settings.
        val jsonBody = gson.toJson(profile)
        val requestBody = jsonBody.toRequestBody("application/json".toMediaType())

        val request = BackendAuthHeaders.apply(
            Request.Builder()
                .url(url)
                .post(requestBody)
        ).build()

        // enqueue returns at once, and the result reaches the caller only through the callback.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "保存个人资料到后端失败", e)
                callback?.invoke(false)
            }

            override fun onResponse(call: Call, response: Response) {
                val success = response.isSuccessful
                // Closing releases the connection, and the status code is still readable
                // afterwards, so the log line below works.
                response.close()
                if (!success) {
                    Log.e(TAG, "后端返回错误: ${response.code}")
                }
                callback?.invoke(success)
            }
        })
    }

    /**
     * 从后端获取个人资料
     */
    fun getProfile(
        userId: String,
        callback: ((Boolean, UserProfile?) -> Unit)? = null
    ) {
        // syncOnLogin treats (true, null) like "no profile", so it goes on to uploadLocalProfile,
        // which then also takes the no-backend path.
        if (!isBackendAvailable()) {
            callback?.invoke(true, null)
            return
        }

        val url = "${Config.BLUECHAT_BACKEND_BASE_URL}/api/profile/$userId"
        val request = BackendAuthHeaders.apply(
            Request.Builder()
                .url(url)
                .get()
        ).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "获取个人资料失败", e)
                callback?.invoke(false, null)
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    // A 404 means the backend has no profile, which is reported as success with
                    // null. Any other error status is reported as failure.
                    if (response.code == 404) {
                        callback?.invoke(true, null) // 后端无此用户资料
                    } else {
                        callback?.invoke(false, null)
                    }
                    response.close()
                    return
                }

                try {
                    // string() reads the whole body and closes it. A missing body is reported as
                    // failure.
                    val responseBody = response.body?.string() ?: run { callback?.invoke(false, null); return }
                    val json = gson.fromJson(responseBody, JsonObject::class.java)
                    // The reply must look like {"profile": {...}}. A missing "profile" object or a
                    // mistyped field throws, and the catch below reports failure. A field set to
                    // JSON null counts as absent.
                    val profileJson = json.getAsJsonObject("profile")
                    // Once those entries are removed, get() returns Kotlin null, so the ?. chains
                    // give null instead of asString throwing on JsonNull.
                    profileJson.entrySet().removeAll { it.value.isJsonNull }

                    // A missing userId falls back to the requested one. A missing updatedAt
                    // becomes the current time.
                    val profile = UserProfile(
                        userId = profileJson.get("userId")?.asString ?: userId,
                        nickname = profileJson.get("nickname")?.asString,
                        faceUrl = profileJson.get("faceUrl")?.asString,
                        signature = profileJson.get("signature")?.asString,
                        gender = profileJson.get("gender")?.asInt,
                        birth = profileJson.get("birth")?.asLong,
                        email = profileJson.get("email")?.asString,
                        updatedAt = profileJson.get("updatedAt")?.asLong ?: System.currentTimeMillis()
                    )

                    callback?.invoke(true, profile)
                } catch (e: Exception) {
                    Log.e(TAG, "解析个人资料响应失败", e)
                    callback?.invoke(false, null)
                }
            }
        })
    }

    /**
     * 将从后端获取的资料同步到本地
     */
    fun syncProfileToLocal(context: Context, profile: UserProfile) {
        // Keys carry the userId suffix, and nickname and avatar are also copied to shared keys
        // that uploadLocalProfile reads as a fallback. Null fields leave the stored values
        // unchanged, and email and updatedAt are not cached.
        val prefs = context.getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        prefs.edit().apply {
            profile.nickname?.let {
                putString("nickname_${profile.userId}", it)
                putString("nickname", it) // 兼容通用
            }
            profile.faceUrl?.let {
                putString("avatar_path_${profile.userId}", it)
                putString("avatar_path", it)
            }
            profile.signature?.let {
                putString("signature_${profile.userId}", it)
            }
            profile.gender?.let {
                putInt("gender_${profile.userId}", it)
            }
            profile.birth?.let {
                putLong("birth_${profile.userId}", it)
            }
            // All puts in this block are saved together, and the disk write happens in the
            // background.
            apply()
        }
        Log.d(TAG, "个人资料已同步到本地: ${profile.userId}")
    }

    /**
     * 将本地资料上传到后端
     */
    fun uploadLocalProfile(
        context: Context,
        userId: String,
        callback: ((Boolean) -> Unit)? = null
    ) {
        val prefs = context.getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        // For user "u1" with only "nickname" stored, that shared value is used. contains() keeps
        // gender and birth null when they were never saved, instead of the default 0.
        val profile = UserProfile(
            userId = userId,
            nickname = prefs.getString("nickname_$userId", null)
                ?: prefs.getString("nickname", null),
            faceUrl = prefs.getString("avatar_path_$userId", null)
                ?: prefs.getString("avatar_path", null),
            signature = prefs.getString("signature_$userId", null),
            gender = if (prefs.contains("gender_$userId"))
                prefs.getInt("gender_$userId", 0) else null,
            birth = if (prefs.contains("birth_$userId"))
                prefs.getLong("birth_$userId", 0) else null
        )

        // email is null here and updatedAt is the current time, from the UserProfile defaults.
        saveProfile(profile, callback)
    }

    /**
     * 登录后完整同步：先尝试从后端拉取，再决定是否上传本地
     */
    fun syncOnLogin(
        context: Context,
        userId: String,
        callback: ((Boolean) -> Unit)? = null
    ) {
        // A failed request and a missing profile both lead to an upload, so the final callback
        // result then comes from saveProfile.
        getProfile(userId) { getSuccess, profile ->
            if (getSuccess && profile != null) {
                // 后端有资料，使用后端数据
                syncProfileToLocal(context, profile)
                Log.d(TAG, "登录同步成功: ${profile.nickname}")
                callback?.invoke(true)
            } else {
                // 后端无资料或请求失败，上传本地资料
                Log.d(TAG, "后端无资料，使用本地资料")
                uploadLocalProfile(context, userId, callback)
            }
        }
    }
}
