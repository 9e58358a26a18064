package com.example.bluechat.ui.main

/**
 * True only when the URL holds a non-whitespace character.
 */
internal object GroupAvatarUrlNotBlank : (String) -> Boolean {
    override fun invoke(it: String) = it.isNotBlank()
}
