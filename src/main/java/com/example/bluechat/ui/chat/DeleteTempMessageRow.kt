/*
 * Deletes the owner's locally stored message row kept under a temporary id, as a suspend block.
 */
package com.example.bluechat.ui.chat

import kotlinx.coroutines.CoroutineScope

internal class DeleteTempMessageRow(private val activity: ChatActivity, private val tempId: String) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any DAO failure is caught and dropped, so the calling coroutine continues.
        kotlin.runCatching { activity.messageDao.deleteById(activity.ownerUserId, tempId) }
    }
}
