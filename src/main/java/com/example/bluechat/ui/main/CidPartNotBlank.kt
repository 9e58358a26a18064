package com.example.bluechat.ui.main

/**
 * True only for parts containing a non-whitespace character.
 */
internal object CidPartNotBlank : (String) -> Boolean {
    override fun invoke(it: String) = it.isNotBlank()
}
