package com.example.bluechat.ui.chat

/**
 * Strips surrounding whitespace, so a whitespace-only string becomes empty.
 */
internal object ChatActivityScheduleResolveSenderFacesToAdd1 : (String) -> String {
    override fun invoke(it: String): String = it.trim()
}
