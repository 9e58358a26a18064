/*
 * Keeps a counter TextView showing length/max and clears the input layout's error as the user
 * types, then trims any text past the limit.
 */
package com.example.bluechat.ui.main

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout

/**
 * 字符计数器 - 用于更新编辑对话框的字数显示
 */
class CharacterCountWatcher(
    private val tvCharacterCount: TextView,
    private val maxLength: Int,
    private val textInputLayout: TextInputLayout
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val len = s?.length ?: 0
        tvCharacterCount.text = "$len/$maxLength"
        textInputLayout.error = null
    }

    override fun afterTextChanged(s: Editable?) {
        // 确保不超过最大长度
        if (s != null && s.length > maxLength) {
            // Deleting fires onTextChanged again, so pasting 25 chars with max 20 first shows
            // 25/20, then settles at 20/20.
            s.delete(maxLength, s.length)
        }
    }
}
