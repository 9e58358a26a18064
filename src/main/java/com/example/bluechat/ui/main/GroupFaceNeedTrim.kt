package com.example.bluechat.ui.main

/**
 * Strips surrounding whitespace; an all-blank input becomes an empty string.
 */
internal object GroupFaceNeedTrim : (String) -> String {
    override fun invoke(it: String) = it.trim()
}
