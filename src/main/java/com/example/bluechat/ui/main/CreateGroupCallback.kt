/*
 * Handles errors from an SDK group-creation call, and does nothing on success. On code 1002 naming
 * ownerUserID it re-invokes creation once with swapped string order. On a later 1002 naming
 * ownerUser it falls back once to the REST call on an IO coroutine. Any other error becomes a
 * toast. The two BooleanRef flags are shared with the caller, so each fallback runs at most once
 * for them.
 */
package com.example.bluechat.ui.main

import android.util.Log
import androidx.lifecycle.lifecycleScope
import io.openim.android.sdk.listener.OnBase
import java.lang.reflect.Method
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CreateGroupCallback(
    private val retried: Ref.BooleanRef,
    private val restRetried: Ref.BooleanRef,
    private val fragment: ChatFragment,
    private val manager: Any,
    private val method: Method,
    private val groupName: String,
    private val ownerUserId: String,
    private val memberIds: List<String>,
    private val groupInfo: Any,
    private val memberInfoList: Any
) : OnBase<Any?> {
    override fun onSuccess(data: Any?) {
    }

    override fun onError(code: Int, error: String?) {
        Log.d("ChatFragment", "createGroup SDK onError: code=$code, error=${error.orEmpty()}")
        // Example: the first 1002 "ownerUserID" error takes the swap retry; the same error again
        // falls to the REST branch, since "ownerUser" also matches; a third shows a toast.
        val shouldRetryWithSwap = !retried.element && code == 1002 && error?.contains("ownerUserID", ignoreCase = true) == true
        if (shouldRetryWithSwap) {
            // The flag is set before retrying so that a repeat of the same error from the retry
            // cannot loop here.
            retried.element = true
            Log.d("ChatFragment", "createGroup: Retrying with swapStringOrder=true")
            runCatching {
                // The callback passes itself, so the retry's errors come back into onError; the
                // trailing true asks for swapped order.
                fragment.invokeCreateGroup(manager, method, this, groupName, ownerUserId, memberIds, groupInfo, memberInfoList, true)
            }.onFailure { t ->
                Log.e("ChatFragment", "createGroup: swapStringOrder retry failed", t)
                // Only exceptions thrown while starting the retry land here, and they are shown
                // through withUi.
                fragment.withUi { fragment.showToast("创建群失败: ${t.message ?: ""}") }
            }
        } else if (!restRetried.element && code == 1002 && error?.contains("ownerUser", ignoreCase = true) == true) {
            // The SDK keeps rejecting the owner, so create the group through the REST API instead
            restRetried.element = true
            Log.d("ChatFragment", "createGroup: Falling back to REST API")
            fragment.lifecycleScope.launch(Dispatchers.IO) {
                // The operation ID is the current time in milliseconds as a decimal string.
                val opId = System.currentTimeMillis().toString()
                val result = runCatching { fragment.createGroupByRest(opId, ownerUserId, groupName, memberIds) }.getOrElse {
                    // Any exception becomes a result with a null groupId and errCode -1, so it
                    // takes the failure toast below.
                    ChatFragment.RestCreateGroupResult(groupId = null, errCode = -1, errMsg = "exception", errDlt = "")
                }
                fragment.withUi {
                    // Only a missing or blank groupId shows a toast; REST success shows nothing
                    // here.
                    if (result.groupId.isNullOrBlank()) {
                        fragment.showToast("创建失败(${result.errCode})：${result.errMsg} ${result.errDlt}".trim())
                    }
                }
            }
        } else {
            Log.d("ChatFragment", "createGroup: Showing error to user")
            fragment.withUi { fragment.showToast("创建群失败: $code ${error.orEmpty()}") }
        }
    }
}
