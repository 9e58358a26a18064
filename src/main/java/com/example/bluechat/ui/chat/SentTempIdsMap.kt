/*
 * Insertion-ordered map capped at 2000 entries, where each put beyond that evicts the oldest key.
 */
package com.example.bluechat.ui.chat

import java.util.LinkedHashMap

class SentTempIdsMap : LinkedHashMap<String, Boolean>(256, 0.75f, false) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
        return size > 2000
    }
}
