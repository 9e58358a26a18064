package com.example.bluechat.ui.chat

import java.lang.reflect.Method

// Orders methods whose name contains "clear" first.
internal class ClearMethodComparator : Comparator<Method> {
    override fun compare(a: Method, b: Method): Int {
        val ma = a.name.lowercase().contains("clear")
        val mb = b.name.lowercase().contains("clear")
        // Name matching ignores case. If only a matches, this gives false.compareTo(true) = -1, so
        // a sorts first.
        return mb.compareTo(ma)
    }
}
