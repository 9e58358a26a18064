/*
 * Insertion-ordered id map that drops its eldest entry once it holds more than 2000 entries.
 */
package com.example.bluechat.ui.chat

class SentSdkIdsMap : LinkedHashMap<String, Boolean>(256, 0.75f, false) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean = size > 2000
}
