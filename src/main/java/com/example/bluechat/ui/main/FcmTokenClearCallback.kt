/*
 * Receives the result of clearing the FCM token on the server and only logs it: failures at
 * warning level, success at info.
 */
package com.example.bluechat.ui.main

import android.util.Log
import io.openim.android.sdk.listener.OnBase

/**
 * 清除 FCM token 的回调 - MeFragment 中登出时调用
 */
class FcmTokenClearCallback : OnBase<String> {
    override fun onError(code: Int, error: String?) {
        Log.w("MeFragment", "clear FCM token failed: code=$code err=$error")
    }

    override fun onSuccess(data: String?) {
        Log.i("MeFragment", "FCM token cleared on server")
    }
}
