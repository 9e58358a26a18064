/*
 * Publishes a moment: optional media is copied locally and uploaded, then the post is upserted
 * into the local database and sent to the backend. Dialog and UI calls are switched to the main
 * dispatcher so the remaining work can run off it, and any exception dismisses the dialog and
 * shows a toast.
 */
package com.example.bluechat.ui.main

import android.app.ProgressDialog
import android.content.Context
import android.net.Uri
import com.example.bluechat.service.MomentsBackendService
import com.example.bluechat.ui.chat.ChatDatabase
import com.example.bluechat.ui.chat.MomentsPostEntity
import com.example.bluechat.util.FileUploadManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 发布动态：复制源文件 → 上传 → 保存到本地 DB 并同步到后端。
 */
private suspend fun MomentsFragment.publishMomentWork(
    mediaUri: Uri?,
    mediaType: String,
    ctx: Context,
    ownerUserId: String,
    text: String,
    progressDialog: ProgressDialog
) {
    // Stays null when there is no media, which later makes the saved post's media type "none".
    var mediaUrl: String? = null
    try {
        // 1. 复制并上传媒体文件
        if (mediaUri != null && mediaType != "none") {
            val localPath = copyUriToMomentsFiles(mediaUri, mediaType)
            // A null or blank local copy path stops publishing before any upload is tried.
            if (localPath == null || localPath.isBlank()) {
                withContext(Dispatchers.Main) { onMediaProcessFailed(progressDialog) }
                return
            }
            val fileToUpload = File(localPath)
            val contentType = FileUploadManager.getContentType(fileToUpload)
            withContext(Dispatchers.Main) { showUploadingMessage(progressDialog) }
            // Each attempt tries uploadFileSync and falls back to uploadFileSimple only when it
            // returns null; a blank URL also counts as failure.
            mediaUrl = FileUploadManager.uploadFileSync(ctx.applicationContext, fileToUpload, contentType)
                ?: FileUploadManager.uploadFileSimple(ctx.applicationContext, fileToUpload, contentType)
            if (mediaUrl == null || mediaUrl.isNullOrBlank()) {
                // 首次上传失败时再重试两次
                for (retry in 1..2) {
                    mediaUrl = FileUploadManager.uploadFileSync(ctx.applicationContext, fileToUpload, contentType)
                        ?: FileUploadManager.uploadFileSimple(ctx.applicationContext, fileToUpload, contentType)
                    if (mediaUrl != null && mediaUrl.isNotBlank()) break
                }
                if (mediaUrl == null || mediaUrl.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { onUploadFailed(progressDialog) }
                    return
                }
            }
        }

        // 2. 保存到本地并同步到后端
        withContext(Dispatchers.Main) { progressDialog.setMessage("正在保存...") }
        // The id joins the current millisecond with a random number from 0 to 99999, so two posts
        // made in the same millisecond are unlikely to share an id.
        val postId = "post_${System.currentTimeMillis()}_${(Math.random() * 100000).toInt()}"
        val timestamp = System.currentTimeMillis()
        val avatarUrl = getSelfAvatarUrl()
        val post = MomentsPostEntity(
            ownerUserId = ownerUserId,
            postId = postId,
            authorId = ownerUserId,
            authorFaceUrl = avatarUrl,
            text = text,
            mediaType = if (mediaUrl != null) mediaType else "none",
            mediaUri = mediaUrl,
            createTimeMs = timestamp,
        )
        val db = ChatDatabase.get(ctx.applicationContext)
        db.momentsPostDao().upsert(post)
        // The row is already upserted locally, so if the backend save throws, the catch shows a
        // failure while the local post remains.
        MomentsBackendService.savePost(post)

        // 3. 回主线程刷新 UI
        withContext(Dispatchers.Main) {
            progressDialog.dismiss()
            refreshMoments()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            progressDialog.dismiss()
            showToast("发布失败: ${e.message}")
        }
    }
}
