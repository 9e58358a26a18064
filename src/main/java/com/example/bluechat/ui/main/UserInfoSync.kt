/*
 * Posts a user's ID and optional nickname and avatar URL to the business server's update_user_info
 * endpoint, then reports the outcome through onDone. A failed request, an unexpected response or
 * any thrown exception all end as false. That Boolean is passed to onDone on the main dispatcher.
 */
package com.example.bluechat.ui.main

import android.util.Log
import com.example.bluechat.Config
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun syncUserInfo(userToken: String, userId: String, nickname: String?, faceUrl: String?, onDone: ((Boolean) -> Unit)?) {
    val ok = runCatching {
        val baseUrl = Config.API_URL.trim().trimEnd('/')
        val body = JsonObject().apply {
            add("userInfo", JsonObject().apply {
                addProperty("userID", userId)
                nickname?.let { addProperty("nickname", it) }
                faceUrl?.let { addProperty("faceURL", it) }
            })
        }.toString()
        val req = Request.Builder()
            .url("$baseUrl/user/update_user_info")
            .addHeader("operationID", System.currentTimeMillis().toString())
            .addHeader("token", userToken)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        OkHttpClient().newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            Log.i("MeFragment", "syncUserInfoToServer resp=${resp.code} body=${txt.take(160)}")
            val code = runCatching { JsonParser.parseString(txt).asJsonObject.get("errCode")?.asInt }.getOrNull()
            // Success needs both a 2xx status and errCode 0. A body that is not JSON or has no
            // errCode maps to -1 and counts as failure.
            resp.isSuccessful && (code ?: -1) == 0
        }
    }.getOrElse {
        Log.e("MeFragment", "syncUserInfoToServer failed", it)
        false
    }
    withContext(Dispatchers.Main) { onDone?.invoke(ok) }
}
