/*
 * Probes the IM servers over HTTP and condenses the results into a recommended avatar-upload
 * approach. checkServer makes up to five requests one after another: two GETs to the API roots,
 * then empty POSTs to three candidate upload routes. The status helper turns each into a status
 * code, or -1 when no response arrives.
 */
package com.example.bluechat.util

import com.example.bluechat.Config
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 检查 OpenIM 服务器：API 是否可达、哪些对象上传接口存在，并给出头像上传的建议方案。
 */
object OpenIMServerChecker {

    data class ServerCheckResult(
        val apiReachable: Boolean,
        val chatApiReachable: Boolean,
        val availableObjectEndpoints: List<String>,
        val recommendedSolution: String
    )

    /**
     * Short timeouts keep a full check to a few seconds per unreachable host.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Blocks on network I/O. An upload route counts as available when the server answers it with
     * anything but 404.
     */
    fun checkServer(token: String): ServerCheckResult {
        /**
         * Any HTTP response counts as reachable, including error codes like 500; only a failed
         * call gives -1.
         */
        val apiReachable = status(Request.Builder().url(Config.API_URL)) != -1
        val chatApiReachable = status(Request.Builder().url(Config.CHAT_API_URL)) != -1
        val endpoints = listOf("/third/object/put", "/object/put", "/third/minio/upload")
            .map { "${Config.CHAT_API_URL.trimEnd('/')}$it" }
            .filter { url ->
                status(Request.Builder().url(url).header("token", token).post(ByteArray(0).toRequestBody())) !in listOf(-1, 404)
            }
        /**
         * An unreachable API is reported first, even when upload routes answered; otherwise the
         * first answering route in list order is recommended.
         */
        val solution = when {
            !apiReachable -> "API 服务不可达，请检查 API_URL 与网络"
            endpoints.isEmpty() -> "服务器没有对象上传接口，请使用对象存储直传（OBJECT_STORAGE_URL）"
            else -> "使用 ${endpoints.first()} 上传"
        }
        /**
         * chatApiReachable is only reported and does not affect the recommended solution.
         */
        return ServerCheckResult(apiReachable, chatApiReachable, endpoints, solution)
    }

    private fun status(request: Request.Builder): Int =
        runCatching { client.newCall(request.build()).execute().use { it.code } }.getOrDefault(-1)
}
