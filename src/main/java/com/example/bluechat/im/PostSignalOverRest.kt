package com.example.bluechat.im

import android.util.Log
import com.example.bluechat.Config
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts one signal to the backend, which delivers it to [peerUserId] as a custom IM message
 * (extension 201): the peer's SDK, its /api/call/pull poll and the /msg/search_msg poll all see it.
 * The result reaches [onResult] on the main thread; a failure is also shown as a toast.
 */
internal suspend fun postSignalOverRest(
    onResult: ((Boolean, String) -> Unit)?,
    myId: String,
    peerUserId: String,
    content: String,
    signal: VideoCallSignal
) {
    val body = JsonObject().apply {
        addProperty("sendID", myId)
        addProperty("recvID", peerUserId)
        addProperty("extension", VideoCallSignalingManager.MSG_TYPE_VIDEO_CALL_SIGNAL.toString())
        addProperty("data", content)
    }
    val error = withContext(Dispatchers.IO) {
        runCatching {
            val req = Request.Builder()
                .url("${Config.BLUECHAT_BACKEND_BASE_URL.trim().trimEnd('/')}/api/call/signal")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("x-app-token", Config.BLUECHAT_APP_TOKEN)
                .build()
            VideoCallSignalingManager.restClient.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) "" else "HTTP ${resp.code}"
            }
        }.getOrElse { it.message ?: it.javaClass.simpleName }
    }
    if (error.isEmpty()) {
        VideoCallSignalingManager.dispatchResult(onResult, true, "")
    } else {
        Log.w("VideoCallSignaling", "postSignalOverRest failed action=${signal.action} roomId=${signal.roomID}: $error")
        VideoCallSignalingManager.showError("通话信令发送失败: $error")
        VideoCallSignalingManager.dispatchResult(onResult, false, error)
    }
}
