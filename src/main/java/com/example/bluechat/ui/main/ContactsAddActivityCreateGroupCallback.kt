/*
 * Handles a failed or successful group-creation SDK call: success does nothing, while failure
 * toasts the code and message or, for an owner-user error, falls back once to a REST creation on
 * an IO coroutine. The shared BooleanRef is set before that retry, so a later error checked
 * against the same flag toasts instead of retrying.
 */
package com.example.bluechat.ui.main

import io.openim.android.sdk.listener.OnBase
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ContactsAddActivityCreateGroupCallback(
    private val restRetried: Ref.BooleanRef,
    private val activity: ContactsAddActivity,
    private val ownerUserId: String,
    private val groupName: String,
    private val memberIds: List<String>,
    private val forbidPrivateChat: Boolean
) : OnBase<Any> {

    override fun onSuccess(data: Any?) {}

    override fun onError(code: Int, error: String?) {
        val err = error ?: ""

        // On an owner-user error (1002), retry once by creating the group through REST
        if (!restRetried.element && code == 1002 && err.contains("ownerUser", ignoreCase = true)) {
            restRetried.element = true
            CoroutineScope(Dispatchers.IO).launch {
                // A thrown exception becomes a result with errCode -1 and no groupId, so it
                // reaches the failure toast below.
                val result = runCatching {
                    activity.createGroupByRest(ownerUserId, groupName, memberIds, forbidPrivateChat)
                }.getOrNull() ?: ContactsAddActivity.RestCreateGroupResult(
                    groupId = null,
                    errCode = -1,
                    errMsg = "exception",
                    errDlt = ""
                )
                withContext(Dispatchers.Main) {
                    // A whitespace-only id counts as missing; a non-blank id finishes with no
                    // message.
                    val groupId = result.groupId?.trim().orEmpty()
                    if (groupId.isBlank()) {
                        // The trailing trim drops the extra space when errDlt is empty.
                        activity.toast("创建失败(${result.errCode})：${result.errMsg} ${result.errDlt}".trim())
                    }
                }
            }
            return
        }

        activity.toast("创建失败($code)：$err")
    }
}
