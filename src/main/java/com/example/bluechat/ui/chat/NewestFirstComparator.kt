/*
 * Orders message entities by send time, newest first.
 */
package com.example.bluechat.ui.chat

class NewestFirstComparator : Comparator<ChatMessageEntity> {
    /**
     * Arguments are swapped, so 200 ms against 100 ms compares below zero and 200 sorts first.
     */
    override fun compare(first: ChatMessageEntity, second: ChatMessageEntity): Int = compareValues(second.sendTimeMs, first.sendTimeMs)
}
