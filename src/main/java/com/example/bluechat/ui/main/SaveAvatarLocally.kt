/*
 * Copies the content behind a URI into a new file in app-private storage and returns its absolute
 * path, or null if the stream can't be opened or any step throws.
 */
package com.example.bluechat.ui.main

import android.net.Uri
import android.util.Log
import java.io.File

internal fun saveAvatarLocally(fragment: MeFragment, croppedUri: Uri, userId: String): String? {
    return try {
        val context = fragment.requireContext().applicationContext
        val inputStream = context.contentResolver.openInputStream(croppedUri) ?: return null
        // The millisecond timestamp keeps saves from overwriting one another.
        val dest = File(context.filesDir, "avatar_${userId}_${System.currentTimeMillis()}.jpg")
        inputStream.use { input ->
            dest.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        dest.absolutePath
    } catch (e: Exception) {
        Log.e("MeFragment", "保存头像失败", e)
        null
    }
}
