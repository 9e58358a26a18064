/*
 * Posts the room id and identity as JSON, with backend auth headers, and turns the reply into a
 * token and an optional URL. It returns null for a non-2xx status, a blank body or any exception.
 */
package com.example.bluechat.ui.call

import com.example.bluechat.service.BackendAuthHeaders
import com.example.bluechat.ui.call.CallActivity.LiveKitTokenResponse
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun fetchLiveKitToken(endpoint: String, roomId: String, identity: String, activity: CallActivity): LiveKitTokenResponse? {
    // Each value is sent under several key names: roomId, room and roomID carry the room, and
    // identity and userID carry the identity.
    val json = JsonObject().apply {
        addProperty("roomId", roomId)
        addProperty("room", roomId)
        addProperty("roomID", roomId)
        addProperty("identity", identity)
        addProperty("userID", identity)
    }
    val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
    val request = BackendAuthHeaders.apply(Request.Builder()
        .url(endpoint)
        .post(body))
        .build()
    return runCatching {
        // execute() blocks the calling thread; use closes the response.
        activity.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            val text = response.body?.string().orEmpty()
            if (text.isBlank()) return null
            val parsed = runCatching { JsonParser.parseString(text) }.getOrNull()
            // Bodies that are not a JSON object are taken as the raw token
            if (parsed == null || !parsed.isJsonObject) {
                return LiveKitTokenResponse(text.trim(), null)
            }
            val root = parsed.asJsonObject
            // Fields are read from a nested data object when present, else from the root; for
            // {"data":{"token":"t"}} the token is t and the URL is null.
            val data = root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
            // A non-string value here, such as an object, makes asString throw, which the outer
            // runCatching turns into null.
            val token = data.get("token")?.asString
                ?: data.get("accessToken")?.asString
                ?: data.get("livekitToken")?.asString
            val url = data.get("wsUrl")?.asString
                ?: data.get("url")?.asString
                ?: data.get("liveKitUrl")?.asString
            LiveKitTokenResponse(token, url)
        }
    }.getOrNull()
}
