/*
 * Receives the server's reply to a moments sync request and writes each post, with its likes and
 * comments, into the local Room database as rows owned by the given user. OkHttp calls onFailure
 * or onResponse on its own thread, so the database writes and the result callback run off the main
 * thread. The result callback gets true and the number of rows written, or false and 0 after a
 * network, HTTP, parse or database error.
 */
package com.example.bluechat.service

import android.content.Context
import android.util.Log
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.MomentsCommentEntity
import com.example.bluechat.ui.chat.MomentsLikeEntity
import com.example.bluechat.ui.chat.MomentsPostEntity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * 朋友圈数据同步回调
 * 
 * 功能：
 * - 处理同步响应
 * - 解析 JSON 数据
 * - 批量插入数据库（使用事务）
 * - 插入帖子、点赞、评论数据
 * - 回调同步结果
 */
class MomentsSyncCallback(
    private val callback: ((Boolean, Int) -> Unit)?,
    private val context: Context,
    private val userId: String
) : Callback {

    /**
     * Covers transport errors such as no connection or a timeout, where no response exists, so
     * nothing is written.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e(TAG, "Failed to sync moments from server", e)
        callback?.invoke(false, 0)
    }

    override fun onResponse(call: Call, response: Response) {
        // A non-2xx status is closed here because its body is never read; on the success path,
        // string() consumes and closes the body.
        if (!response.isSuccessful) {
            response.close()
            callback?.invoke(false, 0)
            return
        }

        try {
            // The trailing elvis to Unit keeps the early return type-correct when callback is null
            // and the safe call yields null.
            val json = response.body?.string() ?: return callback?.invoke(false, 0) ?: Unit
            val result = MomentsBackendService.gson.fromJson(json, JsonObject::class.java)
            // A reply without a posts array counts as a failure, so no rows are written and 0 is
            // reported.
            if (!result.has("posts") || !result.get("posts").isJsonArray) {
                Log.w(TAG, "syncMoments: invalid response, missing posts array")
                callback?.invoke(false, 0)
                return
            }
            val posts = result.getAsJsonArray("posts") ?: JsonArray()

            val db = ChatDatabase.get(context)
            val postDao = db.momentsPostDao()
            val likeDao = db.momentsLikeDao()
            val commentDao = db.momentsCommentDao()

            var syncedCount = 0
            try {
                // Every upsert runs in one transaction, so a bad element part way through rolls
                // back the rows already written in this sync.
                db.runInTransaction {
                    for (postEl in posts) {
                        // asJsonObject throws on a non-object element, which aborts the whole
                        // transaction rather than skipping the element.
                        val postObj = postEl.asJsonObject
                        // A post without postId or authorId is skipped together with its likes and
                        // comments, and it is not counted.
                        val postId = postObj.get("postId")?.asString ?: continue
                        val authorId = postObj.get("authorId")?.asString ?: continue

                        val post = MomentsPostEntity(
                            ownerUserId = userId,
                            postId = postId,
                            authorId = authorId,
                            authorFaceUrl = postObj.get("authorFaceUrl")?.asString,
                            text = postObj.get("text")?.asString ?: "",
                            mediaType = postObj.get("mediaType")?.asString ?: "none",
                            mediaUri = postObj.get("mediaUri")?.asString,
                            createTimeMs = postObj.get("createTimeMs")?.asLong ?: System.currentTimeMillis(),
                            isDeleted = postObj.get("isDeleted")?.asBoolean ?: false
                        )
                        postDao.upsert(post)
                        // syncedCount totals posts, likes and comments: two posts, one with 3
                        // likes and 1 comment, give 2 + 3 + 1 = 6.
                        syncedCount++

                        // 同步点赞
                        postObj.getAsJsonArray("likes")?.let { likes ->
                            for (likeEl in likes) {
                                val likeObj = likeEl.asJsonObject
                                val likeUserId = likeObj.get("userId")?.asString ?: continue
                                // The face URL is never taken from the server here, and a missing
                                // timestamp falls back to the time of the sync.
                                likeDao.upsert(MomentsLikeEntity(
                                    ownerUserId = userId,
                                    postId = postId,
                                    userId = likeUserId,
                                    userFaceUrl = null,
                                    createTimeMs = likeObj.get("createTimeMs")?.asLong ?: System.currentTimeMillis()
                                ))
                                syncedCount++
                            }
                        }

                        // 同步评论
                        postObj.getAsJsonArray("comments")?.let { comments ->
                            for (commentEl in comments) {
                                val commentObj = commentEl.asJsonObject
                                // A comment needs both commentId and userId; if either is missing,
                                // only that comment is dropped.
                                val commentId = commentObj.get("commentId")?.asString ?: continue
                                val commentUserId = commentObj.get("userId")?.asString ?: continue
                                commentDao.upsert(MomentsCommentEntity(
                                    ownerUserId = userId,
                                    commentId = commentId,
                                    postId = postId,
                                    userId = commentUserId,
                                    userFaceUrl = null,
                                    text = commentObj.get("text")?.asString ?: "",
                                    createTimeMs = commentObj.get("createTimeMs")?.asLong ?: System.currentTimeMillis()
                                ))
                                syncedCount++
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The count is discarded because the rollback leaves nothing written.
                Log.e(TAG, "syncMoments: DB transaction failed", e)
                callback?.invoke(false, 0)
                return
            }

            callback?.invoke(true, syncedCount)
        } catch (e: Exception) {
            // Catches malformed JSON and other parse errors that happen outside the transaction.
            Log.e(TAG, "Failed to parse moments response", e)
            callback?.invoke(false, 0)
        }
    }

    companion object {
        /**
         * The tag matches the backend service, so both classes' log lines share one filter.
         */
        private const val TAG = "MomentsBackendService"
    }
}
