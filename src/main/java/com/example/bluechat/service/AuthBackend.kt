/*
 * Each public call builds a flat string map, sends it as JSON through the shared post helper, and
 * reads ok and errMsg from the reply, plus imToken for login. post adds the backend auth headers
 * and runs the request synchronously on one lazily created client. It returns a JsonObject
 * whenever it returns normally, so callers read fields without their own HTTP checks.
 */
package com.example.bluechat.service

import com.example.bluechat.Config
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 账号后端：注册、登录（换取 IM token）、修改密码。
 *
 * 阻塞调用，须在 IO 线程执行；网络异常直接抛出，由调用方处理。
 */
object AuthBackend {

    data class LoginResult(val ok: Boolean, val imToken: String?, val errMsg: String?)

    data class Result(val ok: Boolean, val errMsg: String?)

    /**
     * Created on first use and reused by every call. The 15-second connect and read limits bound
     * how long a calling thread blocks.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val gson = Gson()

    fun register(userID: String, password: String, nickname: String, inviteCode: String): Result {
        val json = post(
            "/api/auth/register",
            mapOf("userID" to userID, "password" to password, "nickname" to nickname, "inviteCode" to inviteCode)
        )
        // A reply without an ok field counts as failure; a missing errMsg becomes null.
        return Result(json.get("ok")?.asBoolean == true, json.get("errMsg")?.asString)
    }

    fun login(userId: String, password: String): LoginResult {
        val json = post("/api/auth/login", mapOf("userID" to userId, "password" to password))
        return LoginResult(json.get("ok")?.asBoolean == true, json.get("imToken")?.asString, json.get("errMsg")?.asString)
    }

    fun changePassword(userId: String, oldPassword: String, newPassword: String): Result {
        val json = post(
            "/api/auth/change-password",
            mapOf("userID" to userId, "oldPassword" to oldPassword, "newPassword" to newPassword)
        )
        return Result(json.get("ok")?.asBoolean == true, json.get("errMsg")?.asString)
    }

    // A reply that is not 2xx JSON becomes ok=false with the HTTP status as the message.
    private fun post(path: String, body: Map<String, String>): JsonObject {
        val request = BackendAuthHeaders.apply(
            Request.Builder()
                .url("${Config.BLUECHAT_BACKEND_BASE_URL}$path")
                .post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
        ).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string().orEmpty()
            // Invalid JSON or an empty body yields null here instead of throwing. The check below
            // folds that into the same HTTP-status error as a non-2xx reply.
            val json = runCatching { gson.fromJson(raw, JsonObject::class.java) }.getOrNull()
            if (!response.isSuccessful || json == null) {
                return JsonObject().apply {
                    addProperty("ok", false)
                    addProperty("errMsg", "HTTP ${response.code}")
                }
            }
            return json
        }
    }
}
