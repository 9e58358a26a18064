/*
 * Registers the push client id with OpenIM through `updateFcmToken`, then binds the logged-in user
 * id as a GeTui alias. There are two entry points: arrival of the client id in
 * `GeTuiIntentService`, and `onLoginSuccess`. Each entry point checks that the other half (login
 * or id) is already present, and returns early otherwise. Failures on either step are only logged,
 * and nothing here retries them.
 */
package com.example.bluechat.push

import android.util.Log
import com.example.bluechat.BlueChatApplication
import com.igexin.sdk.PushManager
import io.openim.android.sdk.OpenIMClient
import io.openim.android.sdk.listener.OnBase

/**
 * 把 GeTui 的 cid 通过 OpenIM 的 updateFcmToken 接口注册到 OpenIM 服务器。
 */
object PushTokenManager {

    private const val TAG = "PushTokenMgr"

    /**
     * 把 cid 注册给 OpenIM，同时把当前登录用户绑到 GeTui 别名上。
     * 没有登录用户时直接返回，等登录成功后由 onLoginSuccess 再调一次。
     */
    fun registerToOpenIM(cid: String) {
        // A throwing or null `loginUserID` becomes an empty string. Trimming makes a
        // whitespace-only id count as "not logged in".
        val userId = runCatching { OpenIMClient.getInstance().loginUserID }.getOrNull().orEmpty().trim()
        if (userId.isBlank()) {
            Log.w(TAG, "registerToOpenIM: user not logged in yet, will retry after login")
            return
        }
        Log.i(TAG, "registerToOpenIM: cid=$cid, userId=$userId")
        // `runCatching` only catches exceptions thrown while the call is being issued.
        // Asynchronous failures arrive in `onError`, and both kinds are only logged.
        runCatching {
            OpenIMClient.getInstance().updateFcmToken(
                object : OnBase<String> {
                    override fun onError(code: Int, error: String?) {
                        Log.w(TAG, "updateFcmToken(geTui) failed: $code $error")
                    }

                    override fun onSuccess(data: String?) {
                        Log.i(TAG, "updateFcmToken(geTui) success: $data")
                    }
                },
                cid,
                0L,
            )
        }.onFailure { Log.e(TAG, "registerToOpenIM exception", it) }

        // Alias binding runs whether or not the token update succeeds, because it sits outside the
        // callback and the failure above has already been swallowed.
        bindGetuiAlias(userId)
    }

    /**
     * 把当前 OpenIM 用户 ID 绑成 GeTui 别名，不等待绑定结果回调。
     */
    private fun bindGetuiAlias(userId: String) {
        // Without an application context the bind is skipped. It happens again only on a later
        // `registerToOpenIM` call.
        val app = BlueChatApplication.getInstance()?.applicationContext ?: run {
            Log.w(TAG, "bindGetuiAlias: no Application context yet, skip")
            return
        }
        runCatching {
            // sn 用时间戳生成，便于在命令回调日志里对应这次请求。
            val sn = "openim-bind-${System.currentTimeMillis()}"
            // The outcome arrives later in `GeTuiIntentService.onReceiveCommandResult`. A cid
            // arrival followed by a login sends two bind requests, each with its own sn.
            PushManager.getInstance().bindAlias(app, userId, sn)
            Log.i(TAG, "bindGetuiAlias requested: userId=$userId sn=$sn")
        }.onFailure { Log.e(TAG, "bindGetuiAlias exception", it) }
    }

    /** 登录成功回调里调一次：如果已经拿到 cid 就立即注册 */
    fun onLoginSuccess() {
        val cid = GeTuiIntentService.clientId
        if (!cid.isNullOrBlank()) {
            registerToOpenIM(cid)
        } else {
            Log.d(TAG, "onLoginSuccess: no CID yet, will register when CID arrives")
        }
    }
}
