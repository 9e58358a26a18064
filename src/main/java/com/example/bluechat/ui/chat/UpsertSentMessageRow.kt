/*
 * Upserts a sent message entity through the DAO inside a coroutine. Any failure is caught and
 * ignored.
 */
package com.example.bluechat.ui.chat

import kotlinx.coroutines.CoroutineScope

internal class UpsertSentMessageRow(private val activity: ChatActivity, private val entity: ChatMessageEntity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        kotlin.runCatching { activity.messageDao.upsert(entity) }
    }
}
