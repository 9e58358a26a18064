package com.example.bluechat

import android.os.Looper
import com.example.bluechat.ui.chat.ChatDatabase
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, for work that finishes on other threads. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/** ChatDatabase keeps one instance per process: each test gets its own file. */
fun dropChatDatabase() {
    val f = ChatDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (f.get(null) as ChatDatabase?)?.close()
    f.set(null, null)
}
