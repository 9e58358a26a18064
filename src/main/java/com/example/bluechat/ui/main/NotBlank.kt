/*
 * Stateless predicate that keeps only strings with a non-whitespace character.
 */
package com.example.bluechat.ui.main

internal object NotBlank : (String) -> Boolean {
    override fun invoke(it: String) = it.isNotBlank()
}
