/*
 * Chooses which video file to send once a compression run ends. On success the compressed output
 * is used only if it exists, is non-empty and is smaller than the source. Failure, cancellation or
 * an unusable output fall back to the source path. Every end event passes the chosen path, the
 * shared settled flag and onReady to the activity's finish method.
 */
package com.example.bluechat.ui.chat

import android.util.Log
import com.abedelazizshe.lightcompressorlibrary.CompressionListener
import java.io.File
import kotlin.jvm.internal.Ref

/** 压缩回调：成功用压缩后的路径；失败/取消用原文件路径（保证照常发送）。 */
internal class VideoCompressListener(
    private val src: File,
    private val srcPath: String,
    private val settled: Ref.BooleanRef,
    private val activity: ChatActivity,
    private val onReady: (String) -> Unit
) : CompressionListener {
    /**
     * Start and progress events are ignored, and only the three end events pick a path.
     */
    override fun onStart(index: Int) = Unit
    override fun onProgress(index: Int, percent: Float) = Unit
    override fun onSuccess(index: Int, size: Long, path: String?) {
        // Example: for a 10,000,000-byte source, a 4,000,000-byte output is kept. An output of 0
        // bytes or 10,000,000 bytes yields null, so the source path is sent instead.
        val compressedPath: String? = path?.takeIf { it.isNotBlank() && File(it).let { f -> f.exists() && f.length() in 1 until src.length() } }
        Log.i("ChatActivity", "video compress done: ${src.length()} → ${if (compressedPath != null) File(compressedPath).length() else "回退原文件"}")
        activity.compressVideoForSendFinish(settled, onReady, compressedPath ?: srcPath)
    }
    override fun onFailure(index: Int, failureMessage: String) {
        Log.w("ChatActivity", "video compress failed: $failureMessage → 用原视频")
        activity.compressVideoForSendFinish(settled, onReady, srcPath)
    }
    override fun onCancelled(index: Int) {
        activity.compressVideoForSendFinish(settled, onReady, srcPath)
    }
}
