/*
 * Pushes local chat messages as JSON to the configured backend through one shared OkHttp client.
 * `entityToJson` maps each entity to OpenIM-style field names and numeric codes. `saveMessage`
 * posts a single object, and `saveMessagesBatch` wraps a list under "messages". Every public
 * method first checks `isBackendAvailable`. When the base URL is blank, it reports success (with
 * count 0 where a count exists) without touching the network. Results are delivered through
 * optional callbacks that run on OkHttp's worker threads.
 */
package com.example.bluechat.service

import android.content.Context
import android.util.Log
import com.example.bluechat.Config
import com.example.bluechat.ui.chat.ChatMessageEntity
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
 * 客户端聊天记录服务
 * 负责将本地的聊天消息同步到自己的后端服务
 *
 * 后端服务通过BLUECHAT_BACKEND_BASE_URL配置
 */
object ChatBackendService {
    private const val TAG = "ChatBackendService"
    /**
     * The client is built lazily, on the first request, with 15 s connect and read timeouts and a
     * 30 s write timeout.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private val gson = Gson()

    /**
     * 检查后端服务是否可用
     */
    fun isBackendAvailable(): Boolean = Config.BLUECHAT_BACKEND_BASE_URL.isNotBlank()

    /**
     * 将ChatMessageEntity转换为JSON对象
     */
    private fun entityToJson(message: ChatMessageEntity): JsonObject {
        return JsonObject().apply {
            // OpenIM的字段映射
            addProperty("ownerUserId", message.ownerUserId)           // 本地账号 id（用于隔离登录账号）
            addProperty("conversationId", message.conversationId)
            addProperty("clientMsgId", message.id)
            addProperty("serverMsgId", message.id)
            addProperty("sendId", message.senderId)
            // `addProperty` is overloaded for `String`, `Number`, `Boolean` and `Character`. The
            // cast picks the `String` overload, which writes a JSON null; a bare null would be
            // ambiguous.
            addProperty("recvId", null as String?)
            addProperty("contentType", parseContentType(message.type))
            addProperty("content", message.text)
            addProperty("sendTimeMs", message.sendTimeMs)
            addProperty("createTimeMs", message.sendTimeMs)
            addProperty("seq", 0)
            addProperty("status", parseSendStatus(message.sendStatus))
            addProperty("isRead", message.isRead)
            addProperty("senderFaceUrl", message.senderFaceUrl)
            addProperty("attachedImageUrl", message.imageUrl)
            addProperty("attachedFileUrl", message.audioUrl)
        }
    }

    /**
     * Matching is exact and case-sensitive. For example, "image" or "Text" both fall through to
     * 101.
     */
    private fun parseContentType(type: String): Int {
        return when (type) {
            "Image" -> 102      // ContentType.Image
            "Audio" -> 103      // ContentType.Audio
            "Video" -> 104      // ContentType.Video
            "File" -> 105       // ContentType.File
            else -> 101         // ContentType.Text
        }
    }

    /**
     * Any unrecognised status maps to 1, the same code as "Sent". For example, "Read" gives 1.
     */
    private fun parseSendStatus(status: String): Int {
        return when (status) {
            "Sending" -> 0
            "Sent" -> 1
            "Failed" -> 2
            else -> 1
        }
    }
    
    /**
     * 保存单个消息到后端服务
     */
    fun saveMessage(
        message: ChatMessageEntity,
        callback: ((Boolean) -> Unit)? = null
    ) {
        if (!isBackendAvailable()) {
            callback?.invoke(true)
            return
        }

        val url = "${Config.BLUECHAT_BACKEND_BASE_URL}/api/messages"
        val json = entityToJson(message)
        val body = gson.toJson(json).toRequestBody("application/json".toMediaType())
        val request = BackendAuthHeaders.apply(Request.Builder().url(url).post(body)).build()
        
        // `enqueue` returns immediately. The callback is invoked later on an OkHttp dispatcher
        // thread, so UI work inside it has to be posted to the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "保存消息到后端失败", e)
                callback?.invoke(false)
            }
            
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    // Reading the body as a string consumes and closes it, which releases the
                    // connection. The content itself is ignored.
                    response.body?.string()
                    callback?.invoke(true)
                } else {
                    Log.e(TAG, "后端返回错误: ${response.code}")
                    response.close()
                    callback?.invoke(false)
                }
            }
        })
    }
    
    /**
     * 批量保存消息到后端服务
     * 用于同步本地所有消息记录
     */
    fun saveMessagesBatch(
        messages: List<ChatMessageEntity>,
        callback: ((Boolean, Int) -> Unit)? = null
    ) {
        if (!isBackendAvailable()) {
            callback?.invoke(true, 0)
            return
        }

        val url = "${Config.BLUECHAT_BACKEND_BASE_URL}/api/messages/batch"
        // Each entity is converted separately. `toJsonTree` turns the list into a JSON array, so
        // the body looks like `{"messages":[{...},{...}]}`.
        val jsonArray = messages.map { entityToJson(it) }
        
        val json = JsonObject().apply {
            add("messages", gson.toJsonTree(jsonArray))
        }
        
        val body = gson.toJson(json).toRequestBody("application/json".toMediaType())
        val request = BackendAuthHeaders.apply(Request.Builder().url(url).post(body)).build()
        
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, "批量保存消息失败", e)
                callback?.invoke(false, 0)
            }
            
            override fun onResponse(call: Call, response: Response) {
                if (response.isSuccessful) {
                    try {
                        val responseBody = response.body?.string()
                        if (responseBody != null) {
                            // A missing `savedCount` still counts as success, so `{"ok":true}`
                            // gives `(true, 0)`. A non-numeric count or malformed JSON throws, and
                            // so does an empty body, because `fromJson` then returns null and
                            // `get` fails. Each of these is caught below and gives `(false, 0)`.
                            val jsonResponse = gson.fromJson(responseBody, JsonObject::class.java)
                            val savedCount = jsonResponse.get("savedCount")?.asInt ?: 0
                            callback?.invoke(true, savedCount)
                        } else {
                            callback?.invoke(false, 0)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "解析批量保存响应失败", e)
                        callback?.invoke(false, 0)
                    }
                } else {
                    // For a non-2xx response, the body is closed without being read and nothing is
                    // logged here.
                    response.close()
                    callback?.invoke(false, 0)
                }
            }
        })
    }
    
    /**
     * 从后端服务同步消息到本地
     * 注意：这个方法可能需要后端API支持
     */
    fun syncMessages(
        context: Context,
        userId: String,
        conversationId: String? = null,
        limit: Int = 100,
        callback: ((Boolean, Int) -> Unit)? = null
    ) {
        if (!isBackendAvailable()) {
            callback?.invoke(true, 0)
            return
        }

        // 当前仅支持保存到后端，查询功能尚未实现
        Log.i(TAG, "聊天记录同步功能待实现（当前仅支持保存到后端）")
        callback?.invoke(true, 0)
    }
}
