/*
 * Fills out with user ID to face URL pairs from an SDK result, which may be a list or a single
 * object, copies the map into AvatarCache and releases the latch on success or failure.
 */
package com.example.bluechat.ui.main

import com.example.bluechat.ui.main.ConversationListAdapter.Companion.getStringProperty

import io.openim.android.sdk.listener.OnBase

internal class UserFacesCallback(
 private val latch: java.util.concurrent.CountDownLatch,
 private val out: HashMap<String, String>,
) : OnBase<Any> {
 override fun onError(code: Int, error: String?) {
  latch.countDown()
 }
 override fun onSuccess(data: Any?) {
  val list = when (data) {
   is List<*> -> data.filterNotNull()
   else -> listOfNotNull(data)
  }
  for (item in list) {
   // Each value is read by trying several property names in order, and the first non-null one is
   // used.
   val uid = getStringProperty(item, "userID") ?: getStringProperty(item, "userId")
    ?: getStringProperty(item, "uid") ?: getStringProperty(item, "id")
   val faceUrl = getStringProperty(item, "faceURL") ?: getStringProperty(item, "faceUrl")
    ?: getStringProperty(item, "avatar") ?: getStringProperty(item, "face")
    ?: getStringProperty(item, "pictureUrl") ?: getStringProperty(item, "picture")
    ?: getStringProperty(item, "headUrl") ?: getStringProperty(item, "head")
   val u = uid?.trim().orEmpty()
   val f = faceUrl?.trim().orEmpty()
   // Items missing either value after trimming are skipped, and a repeated ID keeps the last URL.
   if (u.isNotBlank() && f.isNotBlank()) out[u] = f
  }
  // Pushes the whole map, including entries out held before this call.
  if (out.isNotEmpty()) com.example.bluechat.util.AvatarCache.putAll(out)
  latch.countDown()
 }
}
