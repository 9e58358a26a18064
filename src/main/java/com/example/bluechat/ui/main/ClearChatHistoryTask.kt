/*
 * Empties every table of the chat database and swallows any exception, so a failure leaves no
 * trace.
 */
package com.example.bluechat.ui.main

import com.example.bluechat.ui.chat.ChatDatabase

internal fun clearChatHistoryTask(fragment: MeFragment) {
    runCatching {
        ChatDatabase.get(fragment.requireContext().applicationContext).clearAllTables()
    }
}
