/*
 * Stores a cropped avatar for the logged-in user, then shows it and hands it off for upload. The
 * copy runs on the IO dispatcher; on success the path is cached under a per-user preference key,
 * loaded into the avatar view, and passed to uploadAndUpdateAvatar.
 */
package com.example.bluechat.ui.main

import android.content.Context
import android.net.Uri
import android.util.Log
import com.bumptech.glide.Glide
import com.example.bluechat.R
import io.openim.android.sdk.OpenIMClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleCroppedAvatar(fragment: MeFragment, croppedUri: Uri) {
    // A failing lookup becomes an empty ID, which the blank check turns into an early return.
    val userId = fragment.runCatching {
        OpenIMClient.getInstance().loginUserID
    }.getOrNull().orEmpty()
    if (userId.isBlank()) return
    val localPath = withContext(Dispatchers.IO) {
        saveAvatarLocally(fragment, croppedUri, userId)
    }
    // The fragment may detach while the copy runs, so view access stops here.
    if (!fragment.isAdded || fragment._binding == null) return
    if (localPath != null) {
        Log.i("MeFragment", "✅ 头像已保存: $localPath")
        fragment.requireContext().getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
            .edit()
            .putString("avatar_path_$userId", localPath)
            .apply()
        Glide.with(fragment)
            .load(File(localPath))
            .centerCrop()
            .placeholder(R.drawable.ic_avatar_placeholder)
            .error(R.drawable.ic_avatar_placeholder)
            .into(fragment.binding.ivAvatar)
        fragment.uploadAndUpdateAvatar(croppedUri)
    }
}
