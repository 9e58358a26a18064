/*
 * Gathers pairs of user ID and avatar URL from an SDK response into a map the caller owns, copies
 * them into AvatarCache, then releases a latch the caller awaits. A single object is treated as a
 * one-item list, and null as an empty list.
 */
package com.example.bluechat.ui.chat

import com.example.bluechat.util.AvatarCache
import io.openim.android.sdk.listener.OnBase
import java.util.concurrent.CountDownLatch

internal class FetchUserFacesCallback(
    private val latch: CountDownLatch,
    private val activity: ChatActivity,
    private val out: HashMap<String, String>
) : OnBase<Any> {
    override fun onSuccess(data: Any?) {
        val items = when (data) {
            is List<*> -> data.filterNotNull()
            null -> emptyList()
            else -> listOf(data)
        }
        items.forEach { item ->
            val userId = activity.getStringProperty(item, "userID")
                ?: activity.getStringProperty(item, "userId")
                ?: activity.getStringProperty(item, "uid")
            val faceUrl = activity.getStringProperty(item, "faceURL")
                ?: activity.getStringProperty(item, "faceUrl")
                ?: activity.getStringProperty(item, "avatar")
            val uid = userId?.trim().orEmpty()
            val face = faceUrl?.trim().orEmpty()
            // An entry is stored only when both trimmed values are non-blank. A later item with
            // the same ID overwrites an earlier one.
            if (uid.isNotBlank() && face.isNotBlank()) out[uid] = face
        }
        // The whole map goes to the cache, including any entries that were in out before this
        // call.
        if (out.isNotEmpty()) AvatarCache.putAll(out)
        latch.countDown()
    }
    /**
     * Errors add nothing but still count down, so the waiter is not left blocked.
     */
    override fun onError(code: Int, error: String?) {
        latch.countDown()
    }
}
