/*
 * Predicate that keeps only sender ids that are not blank.
 */
package com.example.bluechat.ui.chat

internal object SenderIdNotBlank : (String) -> Boolean {
    override fun invoke(it: String): Boolean = it.isNotBlank()
}
