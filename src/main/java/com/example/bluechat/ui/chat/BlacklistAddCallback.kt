/*
 * Records the result of an SDK blacklist-add request in two boolean holders owned by the caller.
 * Both outcomes set the completion flag, and only success sets the success flag.
 */
package com.example.bluechat.ui.chat

import android.util.Log
import io.openim.android.sdk.listener.OnBase
import kotlin.jvm.internal.Ref

internal class BlacklistAddCallback(
    private val completed: Ref.BooleanRef,
    private val userId: String,
    private val success: Ref.BooleanRef
) : OnBase<Any> {
    override fun onSuccess(data: Any?) {
        Log.i("ChatActivity", "添加黑名单成功: userId=$userId")
        success.element = true
        completed.element = true
    }
    /**
     * On error the success flag keeps whatever value the caller gave it.
     */
    override fun onError(code: Int, error: String?) {
        Log.e("ChatActivity", "添加黑名单失败: code=$code, msg=$error")
        completed.element = true
    }
}
