/*
 * Formats a map entry as a quoted key and value, e.g. "a":"b".
 */
package com.example.bluechat.ui.main

private object UpdateUserInfoExEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence = "\"${entry.key}\":\"${entry.value}\""
}
