/*
 * Receives the push SDK's callbacks, and only the client-id callback changes anything. The id goes
 * into the companion's `clientId`, and when it is non-blank it is passed on to
 * `PushTokenManager.registerToOpenIM`. `PushTokenManager.onLoginSuccess` reads the same field
 * later. Registration needs both an id and a logged-in user, so whichever of the two events
 * arrives second is the one that triggers it. All the other callbacks only write log lines.
 */
package com.example.bluechat.push

import android.content.Context
import android.util.Log
import com.igexin.sdk.GTIntentService
import com.igexin.sdk.message.GTCmdMessage
import com.igexin.sdk.message.GTNotificationMessage
import com.igexin.sdk.message.GTTransmitMessage

/**
 * 接收 GeTui 相关回调。
 *
 * - onReceiveClientId：GeTui 返回 cid，记录下来并调用 PushTokenManager 注册到 OpenIM。
 * - onNotificationArrived / onNotificationClicked / onReceiveMessageData：只记日志。
 */
class GeTuiIntentService : GTIntentService() {

    override fun onReceiveServicePid(context: Context, pid: Int) {
        Log.d(TAG, "onReceiveServicePid: $pid")
    }

    override fun onReceiveClientId(context: Context, cid: String?) {
        Log.i(TAG, "onReceiveClientId: $cid")
        // The id is stored even when it is null or blank, so such a value replaces an earlier id,
        // and `onLoginSuccess` will then skip registration.
        clientId = cid
        if (!cid.isNullOrBlank()) {
            PushTokenManager.registerToOpenIM(cid)
        }
    }

    override fun onReceiveMessageData(context: Context, msg: GTTransmitMessage?) {
        Log.d(TAG, "onReceiveMessageData: ${msg?.payloadId}")
    }

    override fun onReceiveOnlineState(context: Context, online: Boolean) {
        Log.d(TAG, "onReceiveOnlineState: $online")
    }

    /**
     * SDK 内部事件回调（绑定别名/标签结果等），只记日志。
     */
    override fun onReceiveCommandResult(context: Context, cmdMsg: GTCmdMessage?) {
        // sn 和 code 通过反射读取，取不到时打印 null。
        Log.i(
            TAG,
            "onReceiveCommandResult: action=${cmdMsg?.action ?: -1} " +
                "sn=${invokeGetter(cmdMsg, "getSn")} code=${invokeGetter(cmdMsg, "getCode")}",
        )
    }

    /** 反射式取一个无参 getter，方法不存在或调用失败时返回 null。 */
    private fun invokeGetter(target: Any?, methodName: String): String? {
        if (target == null) return null
        return runCatching {
            // This searches public methods, inherited ones included, for the first one with this
            // name and no parameters. If none is found, `m` is null and the result is null. An
            // exception thrown by `invoke` is swallowed by `runCatching`, which also yields null,
            // so the log shows for example "sn=null".
            val m = target.javaClass.methods.firstOrNull { it.name == methodName && it.parameterTypes.isEmpty() }
            m?.invoke(target)?.toString()
        }.getOrNull()
    }

    override fun onNotificationMessageArrived(context: Context, msg: GTNotificationMessage?) {
        Log.d(TAG, "onNotificationArrived: ${msg?.title} - ${msg?.content}")
    }

    override fun onNotificationMessageClicked(context: Context, msg: GTNotificationMessage?) {
        Log.d(TAG, "onNotificationClicked: ${msg?.title}")
    }

    companion object {
        private const val TAG = "GeTuiIntent"

        @Volatile
        var clientId: String? = null
            private set
    }
}
