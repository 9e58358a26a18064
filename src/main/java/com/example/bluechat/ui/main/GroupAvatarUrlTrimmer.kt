package com.example.bluechat.ui.main

/**
 * Strips surrounding whitespace only; a blank URL becomes an empty string.
 */
internal object GroupAvatarUrlTrimmer : (String) -> String {
    override fun invoke(url: String): String = url.trim()
}
