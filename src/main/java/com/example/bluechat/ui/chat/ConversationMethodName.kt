/*
 * Turns a reflected Method into its bare name as a CharSequence.
 */
package com.example.bluechat.ui.chat

import java.lang.reflect.Method

internal object ConversationMethodName : (Method) -> CharSequence {
    override fun invoke(method: Method): CharSequence = method.name
}
