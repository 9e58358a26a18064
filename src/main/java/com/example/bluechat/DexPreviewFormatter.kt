/*
 * Formats any value with toString, so a null value yields the text null.
 */
package com.example.bluechat

private object DexPreviewFormatter : (Any?) -> CharSequence {
    override fun invoke(value: Any?): CharSequence {
        return value.toString()
    }
}
