package com.example.bluechat.ui.main

/**
 * Strips surrounding whitespace; whitespace-only input yields an empty string.
 */
internal object GroupFaceResultTrim : (String) -> String {
    override fun invoke(it: String) = it.trim()
}
