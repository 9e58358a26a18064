/*
 * Strips leading and trailing whitespace from a sender id.
 */
package com.example.bluechat.ui.chat

internal object SenderIdTrim : (String) -> String {
    override fun invoke(it: String): String = it.trim()
}
