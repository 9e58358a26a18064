/*
 * Mapping that strips leading and trailing whitespace from each string.
 */
package com.example.bluechat.ui.chat

internal object AtIdTrim : (String) -> String {
    override fun invoke(it: String): String = it.trim()
}
