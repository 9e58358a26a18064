package com.example.bluechat.ui.main

/**
 * Strips surrounding whitespace; a blank part becomes an empty string.
 */
internal object CidPartTrim : (String) -> String {
    override fun invoke(it: String) = it.trim()
}
