/*
 * Takes a profile lookup result for the given user and hands its faceUrl to the application's
 * self-avatar cache, logging the outcome. A failed lookup or a null profile returns early.
 */
package com.example.bluechat

import android.util.Log
import com.example.bluechat.service.UserProfile

class PreloadSelfAvatarCallback(private val userId: String, private val application: BlueChatApplication) : (Boolean, UserProfile?) -> Unit {
    override fun invoke(ok: Boolean, result: UserProfile?) {
        if (!ok || result == null) {
            Log.w("BlueChatApp", "preloadSelfAvatarFromBackend: no profile for $userId success=$ok")
            return
        }
        // The Boolean from cacheSelfAvatar decides whether the URL counted as cached.
        if (application.cacheSelfAvatar(userId, result.faceUrl)) {
            Log.i("BlueChatApp", "preloadSelfAvatarFromBackend: cached faceURL=${result.faceUrl}")
        } else {
            Log.w("BlueChatApp", "preloadSelfAvatarFromBackend: profile has no usable faceUrl")
        }
    }
}
