package com.example.bluechat.ui.main

/**
 * Returns false for empty or whitespace-only URLs.
 */
internal object NonBlankUrlFilter : (String) -> Boolean {
    override fun invoke(url: String): Boolean = url.isNotBlank()
}
