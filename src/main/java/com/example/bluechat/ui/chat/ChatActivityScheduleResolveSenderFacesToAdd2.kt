package com.example.bluechat.ui.chat

/**
 * Keeps only strings with at least one non-whitespace character.
 */
internal object ChatActivityScheduleResolveSenderFacesToAdd2 : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotBlank()
}
