/*
 * Copies the picked image behind a Uri into the app's files directory and returns the saved file's
 * absolute path. Any exception is logged and turns into null.
 */
package com.example.bluechat.ui.main

import android.net.Uri
import android.util.Log
import java.io.File

/**
 * 把用户选中的图片拷贝到内部存储并返回本地 path，失败时返回 null。
 */
class AvatarLocalPathLoader(
    private val fragment: MeFragment,
    private val uri: Uri,
    private val userId: String,
) : suspend () -> String? {

    override suspend fun invoke(): String? = try {
        val ctx = fragment.requireContext().applicationContext
        // If the resolver gives no stream, use is skipped and null results; otherwise each call
        // writes a fresh file stamped with the current milliseconds.
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            val file = File(
                ctx.filesDir,
                "avatar_${userId}_${System.currentTimeMillis()}.jpg",
            )
            file.outputStream().use { out -> input.copyTo(out) }
            file.absolutePath
        }
    } catch (e: Exception) {
        Log.e("MeFragment", "保存头像失败", e)
        null
    }
}
