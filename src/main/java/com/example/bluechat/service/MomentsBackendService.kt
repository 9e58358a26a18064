/*
 * Sends moments posts, likes and comments to the app backend over HTTP, and starts an asynchronous
 * fetch of the current user's feed. Every request uses one lazily built OkHttp client, gets its
 * headers from BackendAuthHeaders.apply before being built, and targets a path under /api/moments
 * of the configured base URL. The feed fetch is enqueued, and its result reaches the caller's
 * callback through MomentsSyncCallback. The save and delete calls run synchronously through send
 * and turn any failure into false, except savePost, which throws. When no base URL is configured,
 * saves count as done and the feed reports (false, 0).
 */
package com.example.bluechat.service

import android.content.Context
import android.util.Log
import com.example.bluechat.Config
import com.example.bluechat.ui.chat.MomentsCommentEntity
import com.example.bluechat.ui.chat.MomentsLikeEntity
import com.example.bluechat.ui.chat.MomentsPostEntity
import com.google.gson.Gson
import io.openim.android.sdk.OpenIMClient
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 朋友圈后端服务：帖子、点赞、评论保存到自己的后端，并从后端拉取朋友圈。
 *
 * 后端服务通过BLUECHAT_BACKEND_BASE_URL配置。保存类方法是阻塞调用，调用方在 IO 线程上使用。
 */
object MomentsBackendService {
    private const val TAG = "MomentsBackendService"

    /**
     * Built on first use and shared by every request, so its connection pool is shared too; writes
     * may take up to 30 seconds, twice the connect and read limits.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    val gson = Gson()

    fun isBackendAvailable(): Boolean = Config.BLUECHAT_BACKEND_BASE_URL.isNotBlank()

    /**
     * trimEnd keeps a base URL that ends in '/' from producing '//': such a base with path /feed
     * still gives <base>/api/moments/feed.
     */
    private fun url(path: String) = "${Config.BLUECHAT_BACKEND_BASE_URL.trimEnd('/')}/api/moments$path"

    /**
     * 拉取当前登录用户可见的朋友圈，结果由 [MomentsSyncCallback] 写入本地数据库后回调。
     */
    fun syncMoments(context: Context, callback: (Boolean, Int) -> Unit) {
        // Reading the login id is wrapped, so an SDK exception becomes an empty id, which the next
        // check turns into an immediate (false, 0) callback.
        val userId = runCatching { OpenIMClient.getInstance().loginUserID.orEmpty() }.getOrDefault("").trim()
        if (!isBackendAvailable() || userId.isBlank()) {
            callback(false, 0)
            return
        }
        val httpUrl = url("/feed").toHttpUrl().newBuilder().addQueryParameter("userId", userId).build()
        val request = BackendAuthHeaders.apply(Request.Builder().url(httpUrl).get()).build()
        // The call is enqueued, not executed, so this returns at once and the response is handled
        // on OkHttp's dispatcher thread; only the application context is handed to the callback.
        client.newCall(request).enqueue(MomentsSyncCallback(callback, context.applicationContext, userId))
    }

    /**
     * 保存帖子。失败时抛出 IOException，由发布页提示发布失败。
     */
    fun savePost(post: MomentsPostEntity) {
        // With no backend configured the post is accepted without a request, so only a real failed
        // request reaches the throw below.
        if (!isBackendAvailable()) return
        if (!send(Request.Builder().url(url("/posts")).post(jsonBody(post)))) {
            throw IOException("saving post ${post.postId} failed")
        }
    }

    /**
     * True both when there is no backend to write to and when the POST got a 2xx reply; the caller
     * cannot tell these apart.
     */
    fun saveLike(like: MomentsLikeEntity): Boolean =
        !isBackendAvailable() || send(Request.Builder().url(url("/likes")).post(jsonBody(like)))

    fun deleteLike(postId: String, userId: String): Boolean {
        if (!isBackendAvailable()) return true
        // addQueryParameter percent-encodes both ids, so ids with reserved characters still form a
        // valid URL.
        val httpUrl = url("/likes").toHttpUrl().newBuilder()
            .addQueryParameter("postId", postId)
            .addQueryParameter("userId", userId)
            .build()
        return send(Request.Builder().url(httpUrl).delete())
    }

    fun saveComment(comment: MomentsCommentEntity): Boolean =
        !isBackendAvailable() || send(Request.Builder().url(url("/comments")).post(jsonBody(comment)))

    /**
     * The whole entity is serialized with the shared Gson instance, so the JSON field names follow
     * the entity's property names.
     */
    private fun jsonBody(entity: Any) = gson.toJson(entity).toRequestBody("application/json".toMediaType())

    /** Runs the request on the calling thread; a network failure or non-2xx reply gives false. */
    private fun send(builder: Request.Builder): Boolean {
        val request = BackendAuthHeaders.apply(builder).build()
        return try {
            // use closes the response whether or not it succeeded, which hands the connection back
            // to the pool.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) Log.e(TAG, "${request.method} ${request.url.encodedPath}: ${response.code}")
                response.isSuccessful
            }
        } catch (e: IOException) {
            // Only IOException is caught here, which covers timeouts and refused or dropped
            // connections.
            Log.e(TAG, "${request.method} ${request.url.encodedPath} failed", e)
            false
        }
    }
}
