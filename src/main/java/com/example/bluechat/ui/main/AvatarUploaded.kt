package com.example.bluechat.ui.main

import android.content.Context
import android.util.Log
import com.example.bluechat.util.AvatarCache

internal suspend fun MeFragment.onAvatarUploaded(url: String, currentUserId: String, context: Context) {
    // Also runs after the user has left the tab: each step below uses the application context or
    // withUi.
    // ✅ 打印上传返回的URL
    Log.i("MeFragment", "头像上传成功，URL: $url")
    
    // ✅ 验证URL格式
    if (!url.startsWith("http://") && !url.startsWith("https://")) {
        // A non-http URL stops here, so neither the servers nor the local caches ever receive it.
        Log.w("MeFragment", "上传返回非http URL，不同步到OpenIM: $url")
        return
    }
    
    // ✅ 1️⃣ 同步到OpenIM服务器
    updateUserInfo(faceURL = url)
    
    // ✅ 上报FaceURL到业务服务器
    syncFaceUrlToServer(currentUserId, url)
    
    // ✅ 2️⃣ 更新本地缓存
    context.getSharedPreferences("profile_cache", Context.MODE_PRIVATE)
        .edit()
        .putString("avatar_url_$currentUserId", url)
        .apply()
    
    // ✅ 3️⃣ 更新内存缓存
    AvatarCache.put(currentUserId, url)
}
