/*
 * Mapping that strips surrounding whitespace from each conversation ID.
 */
package com.example.bluechat.ui.chat

internal object ConversationIdTrim : (String) -> String {
    override fun invoke(it: String): String = it.trim()
}
