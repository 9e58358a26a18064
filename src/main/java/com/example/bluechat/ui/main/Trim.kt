/*
 * Stateless function that strips leading and trailing whitespace from a string.
 */
package com.example.bluechat.ui.main

internal object Trim : (String) -> String {
    override fun invoke(it: String) = it.trim()
}
