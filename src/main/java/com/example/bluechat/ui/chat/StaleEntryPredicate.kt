/*
 * Matches map entries whose stored value is more than 10,000 below the captured now.
 */
package com.example.bluechat.ui.chat

class StaleEntryPredicate(
    private val now: Long
) : (Map.Entry<String, Long>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, Long>): Boolean {
        return now - entry.value > 10_000
    }
}
