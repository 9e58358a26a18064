/*
 * Deletes locally stored messages for each conversation ID in turn. A failure on one ID is logged
 * and does not stop the remaining IDs.
 */
package com.example.bluechat.ui.chat

import android.util.Log

internal fun ChatActivity.clearConversationHistory(ids: List<String>) {
    for (id in ids) {
        try {
            messageDao.deleteByConversation(ownerUserId, id)
        } catch (t: Throwable) {
            Log.e("ChatActivity", "deleteByConversation failed conversationId=$id", t)
        }
    }
}
