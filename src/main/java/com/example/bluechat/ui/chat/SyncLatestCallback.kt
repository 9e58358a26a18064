/*
 * Handles the result of an OpenIM history fetch by converting messages to UI messages and, on the
 * UI thread, merging them by id into the adapter's current list. Revoked ids become system
 * notices. Outgoing messages already tracked as sent are skipped, as are blank outgoing texts
 * close in time to another outgoing message. New ids are queued for persisting, changed ones for
 * updating. The re-sorted list replaces the adapter items, shown ids and loaded-range fields only
 * when something changed, and both callbacks end in onDone.
 */
package com.example.bluechat.ui.chat

import android.util.Log
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.AdvancedMessage
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * pending and showRefreshing are only forwarded to onDone, while shouldAutoScroll and isFirstLoad
 * only decide whether to scroll.
 */
class SyncLatestCallback(
        private val cid: String,
        private val activity: ChatActivity,
        private val pending: AtomicInteger,
        private val showRefreshing: Boolean,
        private val shouldAutoScroll: Boolean,
        private val isFirstLoad: Boolean
    ) : OnBase<AdvancedMessage> {
        override fun onError(code: Int, error: String?) {
            Log.e(
                "ChatActivity",
                "syncLatestFromOpenIM onError targetCid=${cid.take(64)} activityCid=${activity.conversationId.take(64)} code=$code err=${error ?: ""}"
            )
            // On error nothing is merged or persisted, and onDone runs on the SDK's calling thread
            // rather than via runOnUiThread.
            onDone(pending, activity, showRefreshing)
        }

        override fun onSuccess(data: AdvancedMessage?) {
            // Nulls are dropped before sorting, and a null from toUiMessage silently drops that
            // message. This ordering only fixes loop order, since the final list is re-sorted
            // later.
            val list = activity.extractMessageList(data)
                .filterNotNull()
                .sortedBy { activity.getLongProperty(it, "sendTime") }
                .mapNotNull { activity.toUiMessage(it, ChatMessageAdapter.SendStatus.Sent) }

            Log.i(
                "ChatActivity",
                "syncLatestFromOpenIM onSuccess targetCid=${cid.take(64)} count=${list.size} first=${(list.firstOrNull()?.id ?: "").take(8)} last=${(list.lastOrNull()?.id ?: "").take(8)}"
            )

            activity.runOnUiThread {
                val current = activity.adapter.getItemsSnapshot()
                // Keyed by id, so a duplicate id in the current items keeps its last occurrence.
                val mergedMap = current.associateBy { it.id }.toMutableMap()
                val toPersist = ArrayList<ChatMessageAdapter.UiMessage>()
                val toUpdate = ArrayList<ChatMessageAdapter.UiMessage>()

                for (m in list) {
                    // Checked before the sent-id skip, so a revoked own message still becomes a
                    // notice.
                    if (activity.revokedMessageIds.contains(m.id)) {
                        val revokedMsg = m.copy(type = ChatMessageAdapter.MsgType.System, text = if (m.isOutgoing) "你撤回了一条消息" else "对方撤回了一条消息")
                        when (val old = mergedMap[m.id]) {
                            null -> {
                                mergedMap[m.id] = revokedMsg
                                toPersist.add(revokedMsg)
                            }
                            else -> if (old.type != ChatMessageAdapter.MsgType.System) {
                                mergedMap[m.id] = revokedMsg
                                toUpdate.add(revokedMsg)
                            }
                        }
                        continue
                    }

                    if (m.isOutgoing) {
                        // Skipped outright, even if the id is already shown.
                        if (activity.sentSdkIds.contains(m.id) || activity.sentTempIds.contains(m.id)) {
                            continue
                        }
                        
                        // 跳过与近期已有外发消息重复的空文本消息
                        if (m.type == ChatMessageAdapter.MsgType.Text && m.text.isBlank()) {
                            // For example, a blank outgoing text at 5000 and an existing outgoing
                            // text from the same sender at 12000 differ by 7000, so it is skipped.
                            // mergedMap may already hold m under its own id, and that also counts
                            // as a match.
                            var hasSimilarRecent = false
                            for (existingMsg in mergedMap.values) {
                                if (existingMsg.isOutgoing && existingMsg.senderId == m.senderId && 
                                    existingMsg.type == m.type && 
                                    Math.abs(existingMsg.sendTimeMs - m.sendTimeMs) < 10000) {
                                    hasSimilarRecent = true
                                    break
                                }
                            }
                            if (hasSimilarRecent) {
                                continue
                            }
                        }
                    }

                    when (val old = mergedMap[m.id]) {
                        null -> {
                            mergedMap[m.id] = m
                            toPersist.add(m)
                        }
                        else -> {
                            // 已有非空内容时忽略空文本回包
                            if (m.type == ChatMessageAdapter.MsgType.Text && m.text.isBlank() && old.text.isNotBlank()) {
                                continue
                            }
                            val merged = activity.mergePreferIncoming(old, m)
                            // Only merges that differ from old by equality are queued, which keeps
                            // toUpdate to real changes.
                            if (merged != old) {
                                mergedMap[m.id] = merged
                                toUpdate.add(merged)
                            }
                        }
                    }
                }

                // Ties on sendTimeMs fall back to seq and then id, giving a deterministic order.
                val merged = mergedMap.values.sortedWith(
                    compareBy<ChatMessageAdapter.UiMessage> { it.sendTimeMs }
                        .thenBy { it.seq }
                        .thenBy { it.id }
                )
                
                val newIds = merged.map { it.id }
                // Comparing id order means a pure reorder also counts as a change.
                val oldIds = activity.adapter.getItemsSnapshot().map { it.id }
                val hasChanged = toPersist.isNotEmpty() || toUpdate.isNotEmpty() || newIds != oldIds

                if (hasChanged) {
                    // The set is rebuilt under its own lock so that it matches the new list
                    // exactly.
                    synchronized(activity.shownMessageIds) {
                        activity.shownMessageIds.clear()
                        merged.forEach { activity.shownMessageIds.add(it.id) }
                    }
                    activity.adapter.setItems(merged)
                    // Becomes an empty string when the adapter has no conversation message.
                    activity.startClientMsgId = activity.adapter.getFirstConversationMsgClientId() ?: ""
                    activity.oldestLoadedSendTimeMs = merged.firstOrNull()?.sendTimeMs
                    activity.newestLoadedSendTimeMs = merged.lastOrNull()?.sendTimeMs
                    
                    // Updates alone never scroll, and only the first load or newly added ids do.
                    if (shouldAutoScroll && (isFirstLoad || toPersist.isNotEmpty())) {
                        activity.scrollToBottom()
                    }
                }
                
                // Runs even when nothing changed, in which case the combined list is empty.
                activity.persistUpsertAll(toPersist + toUpdate)
                onDone(pending, activity, showRefreshing)
            }
        }
    }
