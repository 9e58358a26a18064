/*
 * Predicate that keeps only conversation IDs with non-whitespace content.
 */
package com.example.bluechat.ui.chat

internal object ConversationIdNotBlank : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotBlank()
}
