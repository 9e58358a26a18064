/*
 * Private span, visible only inside this file, for the quoted-message part of left-side text. A
 * tap passes the quoted message id to the optional callback.
 */
package com.example.bluechat.ui.chat

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

private class LeftQuoteClickableSpan(
    private val quotedMsgId: String,
    private val onQuoteClick: ((String) -> Unit)?,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // With a null callback, a tap does nothing.
        onQuoteClick?.invoke(quotedMsgId)
    }
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        // 灰色文字，无下划线
        ds.isUnderlineText = false
        // The 0xFF alpha byte makes the grey fully opaque.
        ds.color = 0xFF888888.toInt()
    }
}
